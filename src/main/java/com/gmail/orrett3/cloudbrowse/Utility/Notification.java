package com.gmail.orrett3.cloudbrowse.Utility;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * Notification builder class for updated features, sets up notification builder and styles them
 */
public class Notification {

    /**
     * Fluent wrapper over one builder. setupNotification must be called first, because every other
     * method uses the builder and inbox style it creates. Passing the same id to show and remove
     * updates a single notification.
     */
    private NotificationManager manager;
    private NotificationCompat.Builder notiBuilder;
    private Context context;
    private NotificationCompat.InboxStyle inboxStyle;

    public Notification(Context context) {
        //setup notification manager and pass the context for notification builder
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public Notification setupNotification(String title, String text, int smallIconID) {
        //make notification to update download/upload progress
        notiBuilder = new NotificationCompat.Builder(context);
        notiBuilder.setContentTitle(title).setContentText(text).setSmallIcon(smallIconID).setAutoCancel(true);
        inboxStyle = new NotificationCompat.InboxStyle();
        return this;
    }

    public Notification setContentText(String text) {
        notiBuilder.setContentText(text);
        return this;
    }

    /**
     * Lines accumulate until setupNotification starts a fresh style.
     */
    public Notification addInboxStyleText(String text) {
        //add lines to inbox style to show what files are downloading
        inboxStyle.addLine(text);
        notiBuilder.setStyle(inboxStyle);
        return this;
    }

    public Notification setIndefinite () {
        //make progress wheel indefinite while notification loads
        notiBuilder.setProgress(0, 0, true).setOngoing(true);
        return this;
    }

    /**
     * The flags are overwritten, not added to, so any flags the caller set are dropped. Request
     * code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras.
     */
    public Notification setClickIntent(Intent intent) {
        //make intent passed start in a new, cleared task and add it to PendingIntent
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent p = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notiBuilder.setContentIntent(p);
        return this;
    }

    public Notification setTitle(String title) {
        notiBuilder.setContentTitle(title);
        return this;
    }

    /**
     * The maximum is fixed at 100, so callers pass a percentage.
     */
    public Notification setProgress(int progress){
        notiBuilder.setProgress(100, progress, false);
        return this;
    }

    public Notification setInfo(String info){
        notiBuilder.setContentInfo(info);
        return this;
    }

    public Notification showNotification(int id) {
        //post or update the notification with the given id
        manager.notify(id, notiBuilder.build());
        return this;
    }

    /**
     * A maximum of 0 with indeterminate false hides the bar. Clearing ongoing lets the user
     * dismiss the notification, and autoCancel clears it on tap.
     */
    public Notification removeProgress(int id) {
        //remove download progress and allow notification to be removed
        notiBuilder.setProgress(0, 0, false);
        notiBuilder.setOngoing(false);
        manager.notify(id, notiBuilder.build());
        return this;
    }


}
