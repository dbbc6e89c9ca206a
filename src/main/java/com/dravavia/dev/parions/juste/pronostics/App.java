/*
 * Sets up app-wide services when the process starts. The analytics singleton is initialised first,
 * then emoji support, notification channels on Android 8.0 and later, and the job creator. The
 * fourth channel reads the singleton's context, so that init call must stay before it.
 */
package com.dravavia.dev.parions.juste.pronostics;

import android.os.Build;

import com.evernote.android.job.JobManager;
import com.dravavia.dev.parions.juste.pronostics.notifications.MyJobCreator;
import com.dravavia.dev.parions.juste.pronostics.notifications.NotificationMsgService;

import unnamed.AnalyticsManager;
import androidx.core.provider.FontRequest;
import androidx.emoji2.text.EmojiCompat;

public class App extends android.app.Application {

    @Override public void onCreate() {
        super.onCreate();
        final AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
        analyticsManager.init(this);
        EmojiCompat.init(this);
        //Ces channels correspondent aux notifications envoyées par le service de messages
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationMsgService.createChannel(this,"notification_channel_1","notifications de basique");
            NotificationMsgService.createChannel(this,"notification_channel_2","recherche des nouveaux pronostics");
            NotificationMsgService.createChannel(this,"notification_channel_3","r\u00e9sultat d'un paris");

            // This channel is created with the shared manager's context field instead of this
            // Application, so it relies on init(this) having run at the top of onCreate.
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                NotificationMsgService.createChannel(AnalyticsManager.getInstance().context,"notification_channel_4","score");

        }
        // Registers the job creator, which the job library uses to build each job from its tag
        // when the job runs.
        JobManager.create(this).addJobCreator(new MyJobCreator());


        new FontRequest(
                "com.example.fontprovider",
                "com.example", "emoji compat Font Query",
                R.array.com_google_android_gms_fonts_certs
        );
    }
}
