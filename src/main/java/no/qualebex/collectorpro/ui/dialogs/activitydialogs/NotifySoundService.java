/*
 * Bound service that plays work order alert sounds. A caller binds, gets the instance through the
 * binder, and calls `playNotifySound` with one of the type constants. The plain update plays once;
 * the critical update starts a background thread that repeats the ringtone and vibration until
 * `stopContinues` interrupts it. Both paths read the sound from the shared `notification` field,
 * which is set just before playback starts.
 */
package no.qualebex.collectorpro.ui.dialogs.activitydialogs;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;

import no.qualebex.collectorpro.domain.logging.LogUtility;

public class NotifySoundService extends Service {

    private static final String TAG = "NotifySoundService";
    /**
     * Sound URI shared by `play` and the repeating thread; it is set just before either starts.
     */
    Uri notification;
    private IBinder myBinder = new MyBinder();

    public final int WORKORDER_UPDATE = 1;

    public final int WORKORDER_CRITICAL_UPDATE = 2;
    public final int WORKORDER_CRITICAL_UPDATE_STOP = 3;

    /**
     * Only types 1 and 2 produce sound. Any other value, including the stop constant, only sets
     * the default notification URI and plays nothing.
     */
    public void playNotifySound(int type) {
        switch (type) {
            case WORKORDER_UPDATE:
                notification = Uri.parse(
                        "android.resource://" + getPackageName() + "/raw/workorder_update");
                play();
                break;
            case WORKORDER_CRITICAL_UPDATE:
                notification = Uri.parse(
                        "android.resource://" + getPackageName() + "/raw/workorder_update_critical");
                playContinues();
                break;
            default:
                notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                break;
        }
    }

    /**
     * Plays the ringtone once. Unless the ringer is silent, it also vibrates once: 500 ms on
     * Android O and later, or on older versions with the pattern {1000, 1000}, which waits 1 s and
     * then vibrates 1 s. A repeat index of -1 means the pattern does not repeat. Any failure is
     * printed and swallowed.
     */
    private void play() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        try {
            Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
            ringtone.play();
            long[] pattern = {1000, 1000};
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(pattern, -1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Repeats the ringtone and vibration until the thread is interrupted
    Thread thread = new Thread() {
        public void run() {

            // The ringtone is resolved when the thread starts, so it uses whatever URI
            // `playNotifySound` set just before.
            Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);

            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            long[] pattern = {1000, 1000};
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                // Repeat index 0 loops the 1 s off / 1 s on pattern until `vibrator.cancel()` runs
                // on interrupt.
                vibrator.vibrate(pattern, 0);
            }
            try {
                while (true) {
                    // Every 5 s the ringtone is restarted if it has finished, so a short sound
                    // keeps recurring.
                    if (!ringtone.isPlaying()) {
                        ringtone.play();
                    }
                    sleep(5000);
                }
            } catch (InterruptedException ie) {
                // Interrupting the thread is the only way out of the loop, and it stops both the
                // sound and the vibration.
                ringtone.stop();
                vibrator.cancel();
            }
        }
    };

    // Loop body kept so a new thread can run it after the previous one has been stopped
    private final Runnable continuousPlay = thread;

    private void playContinues() {
        try {
            // A thread can be started only once, so a critical call while one is already playing
            // only logs the exception.
            thread.start();
        } catch (IllegalThreadStateException e) {
            LogUtility.e(TAG, e);
        }
    }

    /**
     * Interrupts the running loop and then swaps in a fresh, unstarted thread that runs the same
     * body, so a later critical alert can call `start` again. It also asks the service to stop
     * itself once no client is bound.
     */
    public void stopContinues() {
        thread.interrupt();
        thread = new Thread(continuousPlay);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    /**
     * Returning false means `onRebind` is not called when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }



    /**
     * Binder handed to clients in the same process; `getService` returns this service instance so
     * callers can call its methods directly.
     */
    public class MyBinder extends Binder {

        public NotifySoundService getService() {
            return NotifySoundService.this;
        }

    }
}
