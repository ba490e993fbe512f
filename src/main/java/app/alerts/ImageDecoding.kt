package app.alerts

import android.graphics.ImageDecoder

object ImageDecoding {
    /** Decodes into software memory, so that the bitmap can be compressed. */
    @JvmStatic
    fun useSoftwareAllocator(decoder: ImageDecoder) {
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
    }
}
