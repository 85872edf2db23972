/*
 * Android Service that runs screen recording in the foreground. On each start command it posts a
 * notification on its own channel and promotes itself to a foreground service. It then turns the
 * intent's result code and data extras into a MediaProjection through the shared ScreenRecord's
 * manager. Finally it hands the service and the projection to ScreenRecord.startRecord. It cannot
 * be bound, and stopping it also removes its notification.
 */
package com.zenbeno.unitysdk.record;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.zenbeno.unitysdk.SDKProxyActivity;
import com.unity3d.player.UnityPlayer;

import java.util.Objects;

public class ScreenRecordService extends Service {
    /**
     * The prefix comes from the runtime class name, so log lines read like "ScreenRecordService-
     * onStartCommand".
     */
    private final String ClassLogTitle = this.getClass().getSimpleName() + "- ";
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, never bind to it.
        return null;
    }

    public void stopForegroundAndService(){
        Log.i("TaiyouSDK", ClassLogTitle + "stopForegroundAndService");
        // Passing true removes the notification together with the foreground state.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        Log.i("TaiyouSDK", ClassLogTitle + "onDestroy");
        stopForegroundAndService();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("TaiyouSDK", ClassLogTitle + "onStartCommand");

        // The notification's pending intent is built from the current Unity activity. Without one,
        // the service returns before posting anything or reading the projection extras.
        if(UnityPlayer.currentActivity == null) {
            Log.e("TaiyouSDK", ClassLogTitle + "Current activity is null");
            return super.onStartCommand(intent, flags, startId);
        }

        try {
            // The foreground start has to come before getMediaProjection, because recent Android
            // versions require a running media projection foreground service for that call.
            createNotificationChannel(UnityPlayer.currentActivity);
        }catch (Exception e){
            Log.e("TaiyouSDK", ClassLogTitle + "Create notification channel fail");
            e.printStackTrace();

            // Start recording without a media projection when the foreground setup fails
            ScreenRecordHelper.getInstance().screenRecord.startRecord(this,null);
            return super.onStartCommand(intent, flags, startId);
        }

        // The starter must supply the "data" and "code" extras. A missing "data" makes
        // requireNonNull throw, and a missing "code" reads as -1.
        Intent data = intent.getParcelableExtra("data");
        MediaProjection mpj = ScreenRecordHelper.getInstance().screenRecord.manager.getMediaProjection(intent.getIntExtra("code", -1), Objects.requireNonNull(data));

        ScreenRecordHelper.getInstance().screenRecord.startRecord(this, mpj);
        return super.onStartCommand(intent, flags, startId);
    }

    private void createNotificationChannel(Context mActivity) {
        final String CHANNEL_ID = "ScreenRecordService";
        Notification.Builder builder = new Notification.Builder(getApplicationContext());

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across starts.
        // FLAG_IMMUTABLE is required for pending intents on Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(mActivity, SDKProxyActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        builder.setContentIntent(pendingIntent)
                .setContentTitle("Screen Record Service")
                .setContentText("is Recording......");


        builder.setChannelId(CHANNEL_ID);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // create android channel
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Screen Record Service", NotificationManager.IMPORTANCE_NONE);
        // Each start creates the channel again. The platform keeps a single channel per id instead
        // of adding a duplicate.
        nm.createNotificationChannel(notificationChannel);

        // Build the notification.
        Notification notification = builder.build();

        // From API 34 on, the foreground service type must be given explicitly, and media
        // projection is the type that allows capture.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Log.d("TaiyouSDK", ClassLogTitle + "Foreground service needs to specify type above API34");
            // Notification id 110 is fixed, so each start replaces the same notification instead
            // of stacking new ones.
            startForeground(110,notification,ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        }else{
            startForeground(110,notification);
        }
    }

}
