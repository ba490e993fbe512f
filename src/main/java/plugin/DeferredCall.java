/*
 * Holds the five strings for a file save and, when invoke() runs, calls plugin.saveFile with them in
 * the order title, body, path, name, mimeType, returning its result.
 */
package plugin;

import kotlin.jvm.functions.Function0;

public final class DeferredCall implements Function0 {
    public final int mode;
    public final Plugin plugin;
    public final String title;
    public final String body;
    public final String path;
    public final String name;
    public final String mimeType;

    public DeferredCall(Plugin plugin, String title, String body, String path, String name, String mimeType, int mode) {
        this.mode = mode;
        this.plugin = plugin;
        this.title = title;
        this.body = body;
        this.path = path;
        this.name = name;
        this.mimeType = mimeType;
    }

    @Override
    public final Object invoke() {
        // Both branches do nothing, so mode has no effect on the result.
        switch (this.mode) {
            case 0:
                break;
            default:
                break;
        }
        return this.plugin.saveFile(this.title, this.body, this.path, this.name, this.mimeType);
    }
}
