/*
 * Unboxes the Boolean it receives in g, passes it to result.c, then returns v0.g_2.a.
 */
package plugin;

public final class BooleanCallback implements F0.l_2 {
    public final a0.l_2 result;

    public BooleanCallback(a0.l_2 methodResult) {
        this.result = methodResult;
    }

    @Override
    public final Object g(Object obj) {
        Boolean bool = (Boolean) obj;

        this.result.c(bool.booleanValue());
        return v0.g_2.a;
    }
}
