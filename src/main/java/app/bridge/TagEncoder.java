/*
 * Turns an element into text for Kotlin's joinToString: mode 0 casts it to CharSequence, and any
 * other mode writes a String length-prefixed, e.g. abc becomes 3:abc;.
 */
package app.bridge;

import kotlin.jvm.functions.Function1;

public final class TagEncoder implements Function1<Object, CharSequence> {
    public final int mode;

    public TagEncoder(int mode) {
        this.mode = mode;
    }

    @Override
    public final CharSequence invoke(Object obj) {
        switch (this.mode) {
            case 0: {
                return ((CharSequence) obj).toString();
            }
            default: {
                String str = (String) obj;
                // length-prefixed form, "-;" for null
                return str == null ? "-;" : str.length() + ":" + str + ";";
            }
        }
    }
}
