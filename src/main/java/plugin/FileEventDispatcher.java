/*
 * Forwards a map to plugin.channel through invokeMethod under the method name "onShare" for mode 0 or
 * "onFile" for any other mode, with null as the third argument.
 */
package plugin;

import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.internal.Intrinsics;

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
                MethodChannel channel = this.plugin.channel;
                // If channel is still unset, run ends in a throw instead of sending,
                // so this runnable must only run after channel is set.
                if (channel != null) {
                    channel.invokeMethod("onShare", this.payload, null);
                    break;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("channel");
                    throw null;
                }
            default:
                MethodChannel channel2 = this.plugin.channel;
                if (channel2 != null) {
                    channel2.invokeMethod("onFile", this.payload, null);
                    break;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("channel");
                    throw null;
                }
        }
    }
}
