/*
 * Builds and posts a single status-bar notification for a push message, either right away or after
 * downloading an optional image. A static factory stores the texts, icon and click intent; show()
 * then picks a path. With no image URL it builds a big-text notification and posts it at once.
 * With a URL it starts a background task that downloads the bitmap and posts a big-picture
 * notification, or the big-text one if the download gives nothing. Every post and cancel uses one
 * fixed ID, so at most one such notification is visible.
 */
package com.solvalio.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class eMMaNotificationService {
    /**
     * Shared ID for every notification this class posts or cancels, so a new post replaces the
     * previous one.
     */
    private static int NOTIFICATION_ID = 388450197;
    private String mContentText;
    private String mContentTitle;
    private String mStatusBarTitle;
    private int mIcon;
    private Intent mIntentToExecute;
    private String bigPicture;
    private Context mContext;
    
    private eMMaNotificationService(Context context, String statusBarTitle, String contentTitle, String contentText, String picture, int iconResourceId, Intent intentToExecute){
        mStatusBarTitle = statusBarTitle;
        mContentTitle = contentTitle;
        mContentText = contentText;
        mIcon = iconResourceId;
        mIntentToExecute = intentToExecute;
        bigPicture = picture;
        mContext = context;
    }
    
    /**
     * The click intent comes from eMMaBroadcast.broadcastPushMessage, built from the content text.
     */
    static eMMaNotificationService simpleNotification(Context context, String statusBarTitle, String contentTitle, String contentText, String picture, int iconResource){
        return new eMMaNotificationService(context, statusBarTitle, contentTitle, contentText, picture, iconResource, eMMaBroadcast.broadcastPushMessage(contentText));
    }
    
    static eMMaNotificationService customIntentNotification(Context context, String statusBarTitle, String contentTitle, String contentText, String picture, int iconResourceId, Intent intentToExecute){
        return new eMMaNotificationService(context, statusBarTitle, contentTitle, contentText, picture, iconResourceId, intentToExecute);
    }
    
    /**
     * Must be called with a Context that can reach the notification service; the image path
     * returns before anything is posted.
     */
    void show(){
        
        if(bigPicture == null){
            Notification notification = new eMMaNotificationCompat.BigTextStyle(
                    new eMMaNotificationCompat.Builder(mContext)
                    .setContentTitle(mContentTitle)
                    .setContentText(mStatusBarTitle)
                    .setSmallIcon(mIcon))
                    .bigText(mStatusBarTitle)
                    .build();
            
            showNotification(notification);
        }else{
            // A fresh task is needed each time, since an AsyncTask instance can be executed only
            // once.
            fetcher task = new fetcher();
            task.execute(bigPicture);
        }
      
    }
    
    /**
     * Applies sound, vibration, a white LED and auto-cancel, wraps the click intent, then posts
     * under NOTIFICATION_ID.
     */
    void showNotification(Notification notification){
        String notificationService = Context.NOTIFICATION_SERVICE;
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(notificationService);
        // Removes any notification already shown under the shared ID before the new one is posted.
        notificationManager.cancel(NOTIFICATION_ID);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults = Notification.DEFAULT_SOUND;
        notification.ledARGB = Color.WHITE;
        notification.ledOnMS = 300;
        notification.flags |=  Notification.FLAG_SHOW_LIGHTS;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        PendingIntent contentIntent; 
        // Intents with the push-message action are sent as a broadcast when tapped; any other
        // intent opens an activity.
        if(mIntentToExecute.getAction() != null && mIntentToExecute.getAction().equals("com.solvalio.android.PUSH_MESSAGE")){
            // Request code 0 with FLAG_UPDATE_CURRENT makes an existing matching PendingIntent
            // take this intent's extras.
            contentIntent = PendingIntent.getBroadcast(mContext, 0, mIntentToExecute, PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            // Adds the flag to the caller's own Intent object, so that object stays changed after
            // this call.
            mIntentToExecute.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            contentIntent = PendingIntent.getActivity(mContext, 0, mIntentToExecute, PendingIntent.FLAG_UPDATE_CURRENT); 
        }
        // Sets the title, text and tap action from the stored fields onto the built notification
        // just before posting.
        notification.setLatestEventInfo(mContext, mContentTitle, mContentText, contentIntent);
        notificationManager.notify( NOTIFICATION_ID, notification);
    }
    
    /**
     * Lets callers remove the current notification without an instance, since the ID is static.
     */
    static void cancel(Context c){
        String notificationService = Context.NOTIFICATION_SERVICE;
        NotificationManager nm =  (NotificationManager) c.getSystemService(notificationService);
        nm.cancel(NOTIFICATION_ID);
    }
    
    /**
     * Returns null when the URL is malformed or the connection or read throws IOException; the
     * caller then falls back to the text style.
     */
    private static Bitmap getBitmapFromURL(String src) {
        Bitmap bitmap = null;
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
        } catch (IOException e){
            
        }
        return bitmap;
    }
    
    /**
     * doInBackground runs the download off the main thread, and onPostExecute builds and posts on
     * the main thread.
     */
    class fetcher extends AsyncTask<String , Void ,String> {
        private Bitmap bimage;
        
        @Override
        protected String doInBackground(String... params) {
            // Only the first parameter is used: the URL passed by show().
            bimage=getBitmapFromURL(params[0]);
            
            return null;
        }
        
        @Override
        protected void onPostExecute(String result) {
            eMMaBaseSDK.Log("PushBitmap: "+ bimage);
            // A failed or undecodable download gives null, which falls back to the same big-text
            // layout as show().
            if(bimage == null){
                Notification notification = new eMMaNotificationCompat.BigTextStyle(
                        new eMMaNotificationCompat.Builder(mContext)
                        .setContentTitle(mContentTitle)
                        .setContentText(mStatusBarTitle)
                        .setSmallIcon(mIcon))
                        .bigText(mStatusBarTitle)
                        .build();
                
                showNotification(notification);
            }else{
                // Shows the bitmap expanded, with the content title as the expanded title and the
                // status-bar title as the summary.
                Notification notification = new eMMaNotificationCompat.BigPictureStyle(
                        new eMMaNotificationCompat.Builder(mContext)
                        .setContentTitle(mContentTitle)
                        .setContentText(mStatusBarTitle)
                        .setSmallIcon(mIcon))
                        .bigPicture(bimage)
                        .setBigContentTitle(mContentTitle)
                        .setSummaryText(mStatusBarTitle)
                        .build();
                
                showNotification(notification);
            }
        }
    }
}
