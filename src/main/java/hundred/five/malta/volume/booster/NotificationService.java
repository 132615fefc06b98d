package hundred.five.malta.volume.booster;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Short-lived service: each start handles one action, updates the notification and stops. The
 * notification buttons reach it through PendingIntents.
 */
public class NotificationService extends Service {

    /**
     * MainActivity sets this in onResume and clears it in onPause. It is null when no screen needs
     * updating, so every call checks it first.
     */
    public static StateListener stateListener;
    /**
     * Static, so the last text is kept across the separate service starts.
     */
    private static String notificationText;
    private SharedPreferences prefs = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        prefs = getSharedPreferences("MltVol", Context.MODE_PRIVATE);
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky restarts deliver a null intent. In that case nothing is done and the service just
        // stops.
        if (null != intent) {
            String action = intent.getAction();
            if (null != action) {
                // Read before any branch saves a new value; only action_init uses it.
                final int boost = prefs.getInt("boost", 0);
                if (action.equalsIgnoreCase("action_start")) {
                    // Start and stop save the boost themselves, then start VolumeBoosterService,
                    // which applies the saved value.
                    saveBoost(100);
                    notificationText = "Boost: 100%";
                    showNotification();
                    if (null != stateListener)
                        stateListener.onStateChanged(false);
                    Intent service = new Intent(this, VolumeBoosterService.class);
                    startService(service);
                } else if (action.equalsIgnoreCase("action_stop")) {
                    saveBoost(0);
                    notificationText = "Boost: OFF";
                    showNotification();
                    if (null != stateListener)
                        stateListener.onStateChanged(false);
                    Intent service = new Intent(this, VolumeBoosterService.class);
                    startService(service);
                } else if (action.equalsIgnoreCase("action_init")) {
                    notificationText = "Boost: " + (boost > 0 ? boost + "%" : "OFF");
                    showNotification();
                } else if (action.equalsIgnoreCase("action_mute")) {
                    notificationText = "Boost: OFF";
                    showNotification();
                    // setBoost with foreground false saves the boost, starts VolumeBoosterService
                    // and sets the stream volume. The listener then resyncs both the dial and the
                    // seek bar.
                    VolumeBoosterService.setBoost(0, 0, this, false);
                    if (null != stateListener)
                        stateListener.onStateChanged(true);
                } else if (action.equalsIgnoreCase("action_normal")) {
                    notificationText = "Boost: OFF";
                    showNotification();
                    VolumeBoosterService.setBoost(80, 0, this, false);
                    if (null != stateListener)
                        stateListener.onStateChanged(true);
                } else if (action.equalsIgnoreCase("action_boost")) {
                    notificationText = "Boost: 100%";
                    showNotification();
                    VolumeBoosterService.setBoost(100, 100, this, false);
                    if (null != stateListener)
                        stateListener.onStateChanged(true);
                }
            }
        }
        // Stops after every command. The posted notification stays, because it is not tied to a
        // foreground service.
        stopSelf();
        return START_STICKY;
    }

    private void saveBoost(final int boost) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("boost", boost);
        editor.apply();
    }

    @SuppressLint("InlinedApi")
    private void showNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists leaves its importance unchanged, so this can
            // run on every update.
            NotificationChannel notificationChannel = new NotificationChannel("5.100.5", "Volume Booster", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(notificationChannel);
        }
        Intent mute = new Intent(this, NotificationService.class);
        mute.setAction("action_mute");
        // All three use request code 0 but differ in action, so they remain distinct
        // PendingIntents.
        final PendingIntent muteIntent = PendingIntent.getService(this, 0, mute, 0);

        Intent normal = new Intent(this, NotificationService.class);
        normal.setAction("action_normal");
        final PendingIntent normalIntent = PendingIntent.getService(this, 0, normal, 0);

        Intent boost = new Intent(this, NotificationService.class);
        boost.setAction("action_boost");
        final PendingIntent boostIntent = PendingIntent.getService(this, 0, boost, 0);

        // Create an extender
        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();

        // Add actions
        wearableExtender.addAction(new NotificationCompat.Action(R.drawable.watch_mute, "MUTE", muteIntent));
        wearableExtender.addAction(new NotificationCompat.Action(R.drawable.watch_normal, "NORMAL", normalIntent));
        wearableExtender.addAction(new NotificationCompat.Action(R.drawable.watch_boost, "BOOST", boostIntent));

        // Large icon
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "5.100.5");
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setLargeIcon(largeIcon);
        builder.setContentTitle("Volume Booster");

        builder.setContentText(notificationText);
        builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);

        // The button actions
        builder.addAction(new NotificationCompat.Action.Builder(R.drawable.notify_mute, "MUTE", muteIntent).build());

        builder.addAction(new NotificationCompat.Action.Builder(R.drawable.notify_normal, "NORMAL", normalIntent).build());

        builder.addAction(new NotificationCompat.Action.Builder(R.drawable.notify_boost, "BOOST", boostIntent).build());
        builder.extend(wearableExtender);

        // Use the media style
        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
        mediaStyle.setShowActionsInCompactView(0, 1, 2);
        builder.setStyle(mediaStyle);

        Intent intent = new Intent(this, StartActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // A single tap intent, routed through StartActivity with the task cleared.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);

        // Display the notification
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed id, so each call replaces the same notification instead of adding another.
        mNotificationManager.notify(710927, builder.build());
    }

    /**
     * The action string selects a branch in onStartCommand. Unknown actions only stop the service.
     */
    public static void sendAction(Context c, String action) {
        Intent notificationIntent = new Intent(c, NotificationService.class);
        notificationIntent.setAction(action);
        c.startService(notificationIntent);
    }

    public interface StateListener {
        /**
         * True when the stream volume changed and the dial should be read again from the system.
         */
        void onStateChanged(boolean updatePotentiometer);
    }

}
