/*
 * Tears down the shared AlertPlayer alert: a mode-0 run, from any thread, only forwards to
 * scheduleStop, so its teardown then runs on the main thread.
 */
package app.bridge;

import android.media.MediaPlayer;
import android.os.Vibrator;

/** Mode 0 posts a stop to the main thread; any other mode stops and releases the alert. */
public final class AlertStopTask implements Runnable {
    public final int mode;

    public AlertStopTask(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                AlertPlayer.scheduleStop();
                return;
            default:
                // Drops any pending post of the shared mode-0 task, so a delayed stop cannot fire
                // again after this teardown.
                AlertPlayer.handler.removeCallbacks(AlertPlayer.stopTask);
                // stop() can throw when the player is in a state that does not allow it;
                // swallowing that keeps release and the vibrator cancel running.
                try {
                    MediaPlayer mediaPlayer = AlertPlayer.player;
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                    }
                } catch (Exception ignored) {
                }
                MediaPlayer mediaPlayer2 = AlertPlayer.player;
                if (mediaPlayer2 != null) {
                    mediaPlayer2.release();
                }
                // Clearing the shared fields lets a repeated stop skip the already released player
                // and vibrator.
                AlertPlayer.player = null;
                try {
                    Vibrator vibrator = AlertPlayer.vibrator;
                    if (vibrator != null) {
                        vibrator.cancel();
                    }
                } catch (Exception ignored) {
                }
                AlertPlayer.vibrator = null;
                AlertPlayer.active = false;
                return;
        }
    }
}
