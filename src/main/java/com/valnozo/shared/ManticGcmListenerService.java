/*
 * Receives Firebase push traffic. It records each new registration token in AppController and
 * turns each data message with a non-empty body into a system notification. onMessageReceived
 * pulls body, title and channelId from the data payload and hands them to createNotification. That
 * method opens ActivityNotification when the app's own package is on top of the running tasks and
 * AppController holds a current intent, and MainActivity otherwise. A static counter gives every
 * notification a fresh id, so new notifications are added instead of replacing earlier ones.
 */
package com.valnozo.shared;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valnozo.shared2.AppController;

import java.util.List;
import java.util.Map;

public class ManticGcmListenerService extends FirebaseMessagingService {

    /**
     * Shared by all notifications in the process and increased before each use, so the first
     * notification gets 1. It serves as notification id, PendingIntent request code and badge
     * number, and it restarts from zero with the process.
     */
    private static int MESSAGE_NOTIFICATION_ID = 0;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Launch renewal tasks
        AppController.sharedInstance().setC2DMOn(true);
        AppController.sharedInstance().setMC2dmKey(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        remoteMessage.getFrom();
        // Only the data payload is read. A message whose data lacks "body", or has an empty one,
        // produces no notification.
        Map<String, String> data = remoteMessage.getData();
        String message = data.get("body");
        String title = null;
        try {
            title = data.get("title");
        } catch (Exception e) {
        }

        String channelId = null;
        try {
            channelId = data.get("channelId");
        } catch (Exception e) {
        }

        if (message != null && !message.equals("")) {
            this.createNotification(message, title, channelId);
        }
    }

    private void createNotification(String message, String title, String channelId) {
        if (channelId == null) {
            // On Android 8 and later a notification posted to a channel that is not registered is
            // not displayed.
            channelId = "default";
        }

        Context context = AppController.getContext();
        boolean foreground = false;
        // Fallback title used only when no context is available to read the localized string.
        String defaultTitle = "Notification";
        if (context != null) {
            try {
                defaultTitle = context.getString(R.string.title_Notification);
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // Foreground means the top activity of the first task returned belongs to this
                // app's package. A SecurityException leaves foreground false.
                List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
                ComponentName componentInfo = (taskInfo == null || taskInfo.isEmpty()) ? null : taskInfo.get(0).topActivity;
                foreground = componentInfo != null && componentInfo.getPackageName().toString().equalsIgnoreCase(context.getPackageName().toString());
            } catch (SecurityException se) {
                Utils.error("ManticGcmListener", "Fell over in seeing if running", se);
            }
        }

        if (title == null) {
            title = defaultTitle;
        }

        //Create Intent to launch this Activity again if the notification is clicked.
        Intent i = null;
        Bundle bundle = new Bundle();

        // Extras handed to whichever activity the notification opens: a fixed code under
        // "passedMessage" and the message text under "passedNotification".
        bundle.putInt("passedMessage", 407);
        bundle.putString("passedNotification", message);

        if (context != null && foreground && AppController.sharedInstance().currentIntent != null) {
            try {
                i = new Intent(context, ActivityNotification.class);
            } catch (Exception e) {
                Utils.error("ManticGcmListener", "Fell over in using current intent", e);
            }
        }
        // see if no intent found yet
        if (i == null) {
            i = new Intent(AppController.getContext(), MainActivity.class);
        }

        i.putExtras(bundle);

        // Required because the activity is started from a non-activity context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        MESSAGE_NOTIFICATION_ID++;

        // A distinct request code per notification keeps each PendingIntent separate with its own
        // extras. Intents differing only in extras would otherwise match and share one
        // PendingIntent. FLAG_IMMUTABLE is required from Android 12 on.
        PendingIntent pendingIntent = PendingIntent.getActivity(AppController.getContext(), MESSAGE_NOTIFICATION_ID, i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // AutoCancel is false, so the notification stays in the tray after it is tapped.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(AppController.getContext(), channelId)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)       // set priority for Ring/headsup
                        .setStyle(new NotificationCompat.BigTextStyle())        // support multi-line text
                        .setSound(soundUri)
                        .setSmallIcon(R.drawable.launcher)
                        .setAutoCancel(false)
                        .setContentIntent(pendingIntent)
                        .setNumber(MESSAGE_NOTIFICATION_ID)
                ;

        NotificationManager notificationManager =
                (NotificationManager) AppController.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Using the counter as the id means every message adds a new notification rather than
        // updating the previous one.
        notificationManager.notify(MESSAGE_NOTIFICATION_ID, notificationBuilder.build());

        bundle.clear();
    }

    /**
     * Only delegates to the superclass; dropped messages are not fetched again.
     */
    @Override
    public void onDeletedMessages() {
        // called when GCM server has some messages to notify the app - they should be retrieved
        super.onDeletedMessages();
    }

}
