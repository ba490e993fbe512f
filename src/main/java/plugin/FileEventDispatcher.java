/*
 * Forwards a map to plugin.channel through F under the method name "onShare" for mode 0 or
 * "onFile" for any other mode, with null as the third argument.
 */
package plugin;

import java.util.Map;

public final class FileEventDispatcher implements Runnable {
    public final int mode;
    public final Plugin plugin;
    public final Object payload;

    public FileEventDispatcher(Plugin plugin, Map map, int i) {
        this.mode = i;
        this.plugin = plugin;
        this.payload = map;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                K.b_2 channel = this.plugin.channel;
                // If channel is still null, run ends in G0.i_2.g and a throw instead of sending,
                // so this runnable must only run after channel is set.
                if (channel != null) {
                    channel.F("onShare", this.payload, null);
                    break;
                } else {
                    G0.i_2.g("channel");
                    throw null;
                }
            default:
                K.b_2 channel2 = this.plugin.channel;
                if (channel2 != null) {
                    channel2.F("onFile", this.payload, null);
                    break;
                } else {
                    G0.i_2.g("channel");
                    throw null;
                }
        }
    }
}
