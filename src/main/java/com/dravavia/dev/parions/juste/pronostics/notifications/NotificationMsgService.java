/*
 * Turns intent extras into one posted notification on the IntentService worker thread. onCreate
 * first puts the service in the foreground. Each intent then goes through onHandleIntent, which
 * reads "notification_id" (default 1) and lets buildNotification assemble the title, text,
 * subtext, large icon, vibration and tap action. The result is posted under that id, so a later
 * notification with the same id replaces the earlier one. The id also picks the channel and the
 * extra the tap forwards to MainActivity.
 */
package com.dravavia.dev.parions.juste.pronostics.notifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.Transformation;
import com.dravavia.dev.parions.juste.pronostics.MainActivity;
import com.dravavia.dev.parions.juste.pronostics.R;
import com.dravavia.dev.parions.juste.pronostics.customlayout.CornerRoundTransformation;

import java.util.concurrent.ExecutionException;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;

import unnamed.SourceRegistry;

public class NotificationMsgService extends IntentService {


    /**
     * Values for the "vibrate_mode" extra. When the extra is absent vibrateNone applies, and only
     * vibrateOn adds a vibration pattern.
     */
    public static int vibrateNone = -1;         // no vibration
    public static int vibrateOn = 1;            // vibration activée

    // Vous pouvez faire passer un intent avec les paramètres suivants :
    // 	   "message" : le message de la notification
    // 	   "titre" : le titre de la notification
    // 	   "icon" : url vers l'image principale

	/** Constructeur par defaut **/
    public NotificationMsgService() {
        super("NotificationMsgService");
    }

    /**
     * Construction du contenu de la notification en fonction de son "type"
     * et du "match" qu'elle concerne
     */
    private Notification buildNotification(Intent intent, int notificationId) {

        // TODO : vérifier avec intent null
        String titre = intent.getStringExtra("titre");
        String message = intent.getStringExtra("message");
        String icon = intent.getStringExtra("icon");
        String subtext = intent.getStringExtra("subtext");
        int vibration_mode = intent.getIntExtra("vibrate_mode", vibrateNone);

        StringBuilder contentTitle = new StringBuilder().append(titre);


        Bitmap mIcon2 = null;
        int sizenotificationicon = Float.valueOf(36 * getResources().getDisplayMetrics().density).intValue();
        // An icon that doesn't start with "http" is a flag name: it becomes a .png under the flags
        // directory and gets rounded corners. A full URL, such as an avatar, is cropped to a
        // circle.
        if (icon != null && !icon.equals("")) {
            RequestOptions requestOptions;

            if (!icon.startsWith("http")) {
                // on convertit en png et on ajoute le flags directory
                icon = String.format("%s%s.png", "https://app.example/flags/", icon);
                requestOptions = (RequestOptions) new RequestOptions().transform(new Transformation[]{
                        new CenterCrop(),
                        new CornerRoundTransformation(10, 2, CornerRoundTransformation.CornerType.ALL)
                });

            }
            // si URL externe
            else {
                requestOptions = (RequestOptions) new RequestOptions().transform(new Transformation[]{new CenterCrop(), new CircleCrop()});
            }

            try {


                RequestBuilder<Bitmap> requestBuilder = Glide.with(this).asBitmap();
                requestBuilder.load(SourceRegistry.resolve(icon));

                // submit().get() blocks until Glide delivers the bitmap, which is allowed here
                // because onHandleIntent runs off the main thread. On interruption or a failed
                // load the bitmap stays null and the notification has no large icon.
                mIcon2 = requestBuilder.apply(requestOptions).submit().get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

        } else {
            Resources res = getResources();
            // A missing or empty icon extra uses the launcher icon.
            mIcon2 = BitmapFactory.decodeResource(res, R.mipmap.ic_launcher);
        }

        // Each notification id gets its own channel; for example, id 4 posts to
        // "notification_channel_4". createChannel registers a channel under a given id.
        String NOTIFICATION_CHANNEL_ID = "notification_channel_" + notificationId;

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
        mBuilder.setLargeIcon(mIcon2);
        mBuilder.setSmallIcon(R.drawable.ic_notification_multiple);
        mBuilder.setColor(getResources().getColor(R.color.Pelouse));
        mBuilder.setContentTitle(contentTitle);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentText(message);

        if (subtext != null) {
            mBuilder.setSubText(subtext);
        }
        if (vibration_mode != vibrateNone) {

            if (vibration_mode == vibrateOn) {
                // The pattern {0, 100} starts at once and vibrates for 100 ms.
                mBuilder.setVibrate(new long[]{0, 100});
            }
        }
        mBuilder.setGroup("group_key_notifications");
        // Every notification is marked as the summary of the same group.
        mBuilder.setGroupSummary(true);

        Intent resultIntent = new Intent(this, MainActivity.class);
        // MainActivity opens its notification viewer, and the extras below depend on the id.
        resultIntent.putExtra("menuFragment", "notificationViewer");
        // Ids 1, 2 and 4 forward the "id_match" int extra to MainActivity. Id 3 forwards
        // "user_data_path" instead.
        if (notificationId == 1 || notificationId == 2) {
            resultIntent.putExtra("id_match", intent.getIntExtra("id_match", 0));
        } else if (notificationId == 3) {
            resultIntent.putExtra("user_data_path", intent.getStringExtra("user_data_path"));
        } else if (notificationId == 4) {
            resultIntent.putExtra("id_match", intent.getIntExtra("id_match", 0));
        }
        // The notification id is the request code: each notification keeps its own PendingIntent,
        // and FLAG_UPDATE_CURRENT only gives a notification shown again under its id the new extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, notificationId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        // If building fails, null is returned and handed to notify as is.
        try {
            return mBuilder.build();
        } catch (Exception e) {
            return null;
        }

    }

    private void startForegroundNotification() {
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        intent.putExtra("titre", getString(R.string.app_name));
        // The intent built above has no "notification_id" extra, so this always resolves to 1. The
        // foreground notification therefore shares id 1 and channel "notification_channel_1" with
        // notifications posted without an id.
        int notificationId = intent.getIntExtra("notification_id", 1);
        Notification notification = buildNotification(intent, notificationId);
        startForeground(notificationId, notification);
    }

    public static void createChannel(Context context, String NOTIFICATION_CHANNEL_ID, String channel_name) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        NotificationChannel mChannel = null;


        // Low importance means this channel's notifications make no sound.
        mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channel_name, NotificationManager.IMPORTANCE_LOW);

        // Configure the notification channel.
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.RED);
        mChannel.enableVibration(true);
        mChannel.setVibrationPattern(new long[]{0, 100});
        notificationManager.createNotificationChannel(mChannel);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // On Android O and later the foreground notification is built with the app name as its
        // title. Earlier versions get an empty Notification under id 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            startForegroundNotification();

        } else {

            startForeground(1, new Notification());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Senders in this package use 2 for new pronos, 3 for user-prono notifications, and 4 or a
        // match-based id for scores. Without the extra, 1 is used.
        int notificationId = intent.getIntExtra("notification_id", 1);
        Notification notification = buildNotification(intent, notificationId);
        mNotifyMgr.notify(notificationId, notification);
    }
}
