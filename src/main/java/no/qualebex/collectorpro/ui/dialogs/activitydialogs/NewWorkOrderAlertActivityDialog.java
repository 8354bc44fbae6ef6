/*
 * Full-screen alert shown for a new or changed work order. It wakes the screen and shows over the
 * lock screen, removes the pending notification, then binds to the notify sound service. Once the
 * binding connects, the intent's action picks a single sound or a repeating critical alarm. The
 * exit button opens the work order category list, and `onStop` silences the repeating alarm and
 * unbinds.
 */
package no.qualebex.collectorpro.ui.dialogs.activitydialogs;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

import no.qualebex.collectorpro.R;
import no.qualebex.collectorpro.domain.logging.LogUtility;
import no.qualebex.collectorpro.ui.functionlist.CategoryListActivity;
import no.qualebex.collectorpro.Config;

public class NewWorkOrderAlertActivityDialog extends AppCompatActivity {

    /**
     * True only between a successful connect and the unbind in `onStop` or a disconnect; the sound
     * methods check it before touching the service.
     */
    private boolean isBound = false;
    private static final String TAG = "NewWorkOrderAlertActivity";
    /**
     * Intent actions that choose the sound; any other action, or none, plays nothing.
     */
    public static final String ACTION_NOTIFY_LOW = "notification_low";
    public static final String ACTION_NOTIFY_HIGH = "notification_high";
    private NotifySoundService notifySoundService;
    /**
     * Sound can only start once the connection delivers the service, so `rings` is called from
     * here and not from `onCreate`.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LogUtility.i(TAG, "ServiceConnection >> onServiceConnected");
            NotifySoundService.MyBinder binder = (NotifySoundService.MyBinder) iBinder;
            notifySoundService = binder.getService();
            isBound = true;
            rings();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LogUtility.i(TAG, "ServiceConnection >> onServiceDisconnected");
            notifySoundService = null;
            isBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtility.i(TAG, "onCreate");
        Window window = getWindow();
        // Window flags are added before `super.onCreate` and before the layout is set. They let
        // the alert appear over the lock screen, turn the display on, and keep it on while the
        // alert is up.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        super.onCreate(savedInstanceState);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Removes the notification posted under id 888, since this screen now shows the same
        // alert.
        notificationManager.cancel(888);

        // With outside touches ignored, and back ignored below, the exit button is the only way
        // out.
        setFinishOnTouchOutside(false);

        setContentView(R.layout.activity_new_work_order_alert);
        Button btnExit = findViewById(R.id.exit);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the category list in work order mode, so the user lands on the work orders
                // after dismissing the alert.
                Intent intent = new Intent(NewWorkOrderAlertActivityDialog.this, CategoryListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("funcType", Config.FUNC_TYPE_WORKORDER);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        });

        Intent intent = new Intent(this, NotifySoundService.class);
        // `BIND_AUTO_CREATE` starts the service if it is not running; the result arrives
        // asynchronously in the connection callback.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The two checks are independent, but only one action can match. The low action plays once;
     * the high action starts the repeating alarm.
     */
    private void rings() {
        if (Objects.equals(getIntent().getAction(), ACTION_NOTIFY_LOW))
            notifyLow();
        if (Objects.equals(getIntent().getAction(), ACTION_NOTIFY_HIGH)) {
            notifyHigh();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored; the alert is closed with the exit button.
    }

    @Override
    protected void onStop() {
        // Stopping the repeating sound before unbinding means the alarm does not outlive the
        // screen. An unbind that throws is only logged, and the flag and reference are cleared
        // either way.
        LogUtility.i(TAG, "onStop(), isBound: " + isBound);
        if (isBound) {
            notifySoundService.stopContinues();
            try {
                unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                LogUtility.e(TAG, e);
            }
            isBound = false;
            notifySoundService = null;
        }
        super.onStop();
    }

    /**
     * The critical type makes the service loop the ringtone and vibration until `stopContinues` is
     * called.
     */
    private void notifyHigh() {
        LogUtility.i(TAG, "notifyHigh(), isBound: " + isBound);
        if (isBound) {
            notifySoundService.playNotifySound(notifySoundService.WORKORDER_CRITICAL_UPDATE);
        }
    }

    /**
     * The plain update type plays the ringtone once with a short vibration.
     */
    private void notifyLow() {
        LogUtility.i(TAG, "notifyLow(), isBound: " + isBound);
        if (isBound) {
            notifySoundService.playNotifySound(notifySoundService.WORKORDER_UPDATE);
        }
    }
}
