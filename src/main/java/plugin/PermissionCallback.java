/*
 * Receives a Boolean permission answer and either reports an error to result or passes result
 * together with a mode 1 DeferredCall to plugin.requestPermission, carrying the five file strings
 * forward unchanged.
 */
package plugin;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class PermissionCallback implements Function1 {
    public final MethodChannel.Result result;
    public final Plugin plugin;
    public final String title;
    public final String body;
    public final String path;
    public final String name;
    public final String mimeType;

    public PermissionCallback(MethodChannel.Result methodResult, Plugin plugin, String str, String str2, String str3, String str4, String str5) {
        this.result = methodResult;
        this.plugin = plugin;
        this.title = str;
        this.body = str2;
        this.path = str3;
        this.name = str4;
        this.mimeType = str5;
    }

    @Override
    public final Object invoke(Object obj) {
        boolean booleanValue = ((Boolean) obj).booleanValue();
        MethodChannel.Result methodResult = this.result;
        // A false answer ends the call here with error code "permission" and a Korean message, and
        // nothing is saved.
        if (!booleanValue) {
            methodResult.error("permission", "저장 권한이 없습니다", null);
        } else {
            String str = this.title;
            String str2 = this.body;
            String str3 = this.path;
            String str4 = this.name;
            String str5 = this.mimeType;

            Plugin plugin = this.plugin;

            // The DeferredCall keeps the strings captured at construction, so saveFile later sees
            // exactly these values.
            plugin.requestPermission(methodResult, new DeferredCall(plugin, str, str2, str3, str4, str5, 1));
        }
        return Unit.INSTANCE;
    }
}
