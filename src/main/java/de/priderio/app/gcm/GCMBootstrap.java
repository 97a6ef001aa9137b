/*
 * Handles the two actions of the message notification. It first dismisses the notification, then
 * either marks the message as read in the local database or opens MainContainerActivity in chat
 * mode with the notification's extras.
 */
package de.priderio.app.gcm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import de.priderio.app.Constants;
import de.priderio.app.TUData;
import de.priderio.app.activities.MainContainerActivity;

/**
 * Nimmt die Aktionen der Nachrichten-Benachrichtigung entgegen: "Gelesen" und "Zum Chat".
 */
public class GCMBootstrap extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(Constants.NOTIFICATION_MSG);
        // Any other action only dismisses the notification. A missing message id extra falls back
        // to 0.
        if (Constants.NOTIFICATION_READ.equals(intent.getAction())) {
            ((TUData) context.getApplicationContext()).getDatabase(context).markMessageRead(intent.getIntExtra("de.priderio.app.message.id", 0), true, null);
        } else if (Constants.NOTIFICATION_CONVERSATION.equals(intent.getAction())) {
            // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity.
            // All incoming extras are copied over and the to_chat flag is added on top.
            context.startActivity(new Intent(context, MainContainerActivity.class).putExtras(intent)
                    .putExtra("de.priderio.app.message.to_chat", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
