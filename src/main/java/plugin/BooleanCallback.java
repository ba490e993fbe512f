/*
 * Unboxes the Boolean it receives in invoke, passes it to result.success, then returns Unit.INSTANCE.
 */
package plugin;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class BooleanCallback implements Function1 {
    public final MethodChannel.Result result;

    public BooleanCallback(MethodChannel.Result methodResult) {
        this.result = methodResult;
    }

    @Override
    public final Object invoke(Object obj) {
        Boolean bool = (Boolean) obj;

        this.result.success(bool.booleanValue());
        return Unit.INSTANCE;
    }
}
