package app.bridge

/** A stored row that can't be read: bad format, no key, another key or a failed tag. */
class RowException(message: String) : RuntimeException(message)
