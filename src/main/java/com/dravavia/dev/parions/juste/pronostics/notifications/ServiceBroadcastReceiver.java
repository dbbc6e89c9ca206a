/*
 * Handles two broadcast actions: "action_cancel_matchs" records each match id from the int array
 * extra as notified, and "action_launch" starts PronoNotificationService. The preference singleton
 * is initialised with the receiving context before either action is read. A missing action, a
 * missing array or any exception ends quietly.
 */
package com.dravavia.dev.parions.juste.pronostics.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.AppPreferences;
import unnamed.ShareHelper;

@Deprecated
public class ServiceBroadcastReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {


        AppPreferences.getInstance().init(context);

        String action = intent.getStringExtra("action");
        if (action == null) return;
        if (action.equals("action_cancel_matchs")) {
            try {
                int[] mutiples_match_to_cancel = intent.getIntArrayExtra("id_matchs_to_cancel");
                if (mutiples_match_to_cancel == null) return;
                for (int i = 0; i < mutiples_match_to_cancel.length; i++) {
                    AppPreferences.getInstance().markMatchNotified(mutiples_match_to_cancel[i]);
                }
            } catch (Exception e) {
            }

        } else if (action.equals("action_launch")) {
            Intent intent_alamrmanager = new Intent(context, PronoNotificationService.class);
            ShareHelper.startServiceCompat(context, intent_alamrmanager);
        }

    }

}
