/*
 * Depending on mode, runs one of four alert jobs. Mode 0 hands a mode-1 task to a new
 * single-thread executor, and mode 1 passes a fresh AlertSettings and AlertDispatcher.defaults to
 * AlertDispatcher.dispatch. Mode 2 starts a looping alarm sound and a repeating vibration. Any
 * other mode deletes order rows older than keepDays. Mode 2 keeps its state in AlertPlayer: active
 * guards against starting twice, player and vibrator hold what was started, and handler schedules
 * stopTask after maxSeconds.
 */
package app.alerts

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Vibrator
import android.os.VibratorManager
import app.bridge.AlertPlayer
import app.bridge.OrderDatabase
import app.bridge.ViewHelpers
import common.CursorUtil
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class OrderAlertTask constructor(
    @JvmField val context: Context,
    @JvmField val mode: Int
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                // Run mode 1 on a single background thread
                val executor = ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue<Runnable>())
                executor.execute(OrderAlertTask(context, 1))
            }
            1 -> {
                val settings = AlertSettings()
                AlertDispatcher.dispatch(
                    context, settings, AlertDispatcher.defaults, false
                )
            }
            2 -> {
                // Start the alert sound and vibration
                val applicationContext = context.applicationContext
                // While active is set, mode 2 does nothing. It is only set when sound or vibration
                // is enabled, so with both off no flag is left behind.
                if (!AlertPlayer.active) {
                    val prefs = CursorUtil.prefs(applicationContext)
                    val doSound = prefs.getBoolean("sound", true)
                    val doVibrate = prefs.getBoolean("vibrate", true)

                    if (doSound || doVibrate) {
                        AlertPlayer.active = true

                        if (doSound) {
                            var mediaPlayer: MediaPlayer? = null
                            try {
                                // Falls back to the default notification tone when no alarm
                                // ringtone is configured.
                                var soundUri = RingtoneManager.getActualDefaultRingtoneUri(applicationContext, RingtoneManager.TYPE_ALARM)
                                if (soundUri == null) {
                                    soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                                }
                                // The player is declared outside try so the catch can release a
                                // half-built instance; a sound failure still lets vibration run.
                                mediaPlayer = MediaPlayer()
                                val audioAttributes = AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_ALARM)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .build()
                                mediaPlayer.setAudioAttributes(audioAttributes)
                                mediaPlayer.setDataSource(applicationContext, soundUri)
                                @Suppress("DEPRECATION")
                                mediaPlayer.isLooping = true
                                // prepare is synchronous and must finish before start.
                                mediaPlayer.prepare()
                                mediaPlayer.start()
                                // The player is stored only after start succeeded.
                                AlertPlayer.player = mediaPlayer
                            } catch (e: Exception) {
                                mediaPlayer?.release()
                                AlertPlayer.player = null
                            }
                        }

                        if (doVibrate) {
                            try {
                                val vibrator: Vibrator
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    val manager = applicationContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                                    vibrator = manager.defaultVibrator
                                } else {
                                    @Suppress("DEPRECATION")
                                    vibrator = applicationContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                                }

                                // Each cycle waits 0 ms, vibrates 800, pauses 400, vibrates 800
                                // and pauses 1200, giving a 3200 ms cycle. A repeat index of 0
                                // loops from the first entry.
                                val pattern = longArrayOf(0, 800, 400, 800, 1200)
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    val effect = ViewHelpers.waveformEffect(pattern)
                                    vibrator.vibrate(effect)
                                } else {
                                    @Suppress("DEPRECATION")
                                    vibrator.vibrate(pattern, 0)
                                }
                                // Reached only if vibrate did not throw, so a failed vibration
                                // leaves AlertPlayer.vibrator unchanged.
                                AlertPlayer.vibrator = vibrator
                            } catch (e: Exception) {
                                // ignored
                            }
                        }

                        // The default of 0 means no automatic stop is scheduled.
                        val maxSeconds = prefs.getInt("maxSeconds", 0)

                        val handler = AlertPlayer.handler
                        val stopTask = AlertPlayer.stopTask
                        // Clears any stop timer left from an earlier alert so it cannot cut this
                        // one short.
                        handler.removeCallbacks(stopTask)

                        if (maxSeconds > 0) {
                            // For example, maxSeconds 30 gives 30 * 1000L = 30000 ms; the Long
                            // literal keeps the product out of Int range.
                            handler.postDelayed(stopTask, maxSeconds * 1000L)
                        }
                    }
                }
            }
            else -> {
                // Delete orders older than keepDays
                try {
                    val db = OrderDatabase.get(context)
                    val now = System.currentTimeMillis()
                    val prefs = CursorUtil.prefs(context)
                    val days = prefs.getInt("keepDays", 3)
                    // For example, keepDays 3 gives 3 * 86400000L = 259200000 ms before now. The
                    // Long literal prevents Int overflow for large day counts.
                    val threshold = now - days * 86400000L

                    // The cutoff is bound as a parameter and compared against the time column; any
                    // error is swallowed.
                    db.openDatabase().execSQL("DELETE FROM orders WHERE time < ?", arrayOf(threshold))
                } catch (e: Exception) {
                    // ignored
                }
            }
        }
    }
}
