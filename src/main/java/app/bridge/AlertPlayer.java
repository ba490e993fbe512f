/*
 * Shared alert state (the sound player, the vibrator and the active flag) plus one reusable stop
 * task; scheduleStop posts a full teardown onto the main looper.
 */
package app.bridge;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

public abstract class AlertPlayer {
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static MediaPlayer player;
    public static Vibrator vibrator;
    public static volatile boolean active;
    public static final AlertStopTask stopTask = new AlertStopTask(0);

    public static void scheduleStop() {
        handler.post(new AlertStopTask(1));
    }
}
