package app.bridge;

import android.content.Context;
import android.util.Log;

import java.util.Objects;

import common.CursorUtil;

public final class OrderSaveTask implements Runnable {
    public final Context context;
    public final String kind;
    public final String nkey;
    public final String pkg;
    public final String platform;
    public final long time;

    public OrderSaveTask(Context context, String platform, String pkg, String kind, long time, String nkey) {
        this.context = context;
        this.platform = platform;
        this.pkg = pkg;
        this.kind = kind;
        this.time = time;
        this.nkey = nkey;
    }

    /**
     * Copies the fields and saves the order. A failed save, including one caused by a null
     * context, is logged and does not reach the calling thread.
     */
    @Override
    public final void run() {
        Context context = this.context;
        String platform = this.platform;
        String pkg = this.pkg;
        String kind = this.kind;
        long time = this.time;
        String nkey = this.nkey;
        try {
            Objects.requireNonNull(context);
            CursorUtil.saveOrder(context, platform, pkg, kind, time, nkey, false);
        } catch (Exception e) {
            Log.w("OrderSaveTask", "order not saved", e);
        }
    }
}
