/*
 * Runs a Function0 task and hands the outcome to callback on plugin.handler, wrapping a value in
 * ResultPost mode 5 and an Exception in mode 6.
 */
package plugin;

import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.functions.Function0;

import app.alerts.ResultPost;

public final class TaskRunner implements Runnable {
    public final Function0 task;
    public final Plugin plugin;
    public final MethodChannel.Result callback;

    public TaskRunner(Function0 task, Plugin plugin, MethodChannel.Result methodResult) {
        this.task = task;
        this.plugin = plugin;
        this.callback = methodResult;
    }

    @Override
    public final void run() {
        Object e;
        Function0 task = this.task;
        Plugin plugin = this.plugin;

        MethodChannel.Result callback = this.callback;

        try {
            e = task.invoke();
            plugin.handler.post(new ResultPost(5, callback, e));
        } catch (Exception e1) {
            // Only Exception is caught; an Error thrown by the task leaves run without posting
            // anything to callback.
            plugin.handler.post(new ResultPost(6, callback, e1));
        }
    }
}
