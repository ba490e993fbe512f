/*
 * Runs an F0.a_2 task and hands the outcome to callback on plugin.handler, wrapping a value in
 * ResultPost mode 5 and an Exception in mode 6.
 */
package plugin;

import app.alerts.ResultPost;

public final class TaskRunner implements Runnable {
    public final F0.a_2 task;
    public final Plugin plugin;
    public final a0.l_2 callback;

    public TaskRunner(F0.a_2 task, Plugin plugin, a0.l_2 methodResult) {
        this.task = task;
        this.plugin = plugin;
        this.callback = methodResult;
    }

    @Override
    public final void run() {
        Object e;
        F0.a_2 task = this.task;
        Plugin plugin = this.plugin;

        a0.l_2 callback = this.callback;

        try {
            e = task.a();
            plugin.handler.post(new ResultPost(5, callback, e));
        } catch (Exception e1) {
            // Only Exception is caught; an Error thrown by the task leaves run without posting
            // anything to callback.
            plugin.handler.post(new ResultPost(6, callback, e1));
        }
    }
}
