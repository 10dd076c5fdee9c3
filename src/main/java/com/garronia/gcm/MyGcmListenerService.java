/*
 * Builds and posts a system notification for each incoming push message that carries a "type" key;
 * messages without it are ignored. The type is parsed as an int and sent, with the ref_id string,
 * to SplashActivity when the notification is tapped. An optional image_url is downloaded first
 * and, if a bitmap comes back, shown in the expanded big-picture style. Any exception in the whole
 * sequence is only logged, so a bad payload simply yields no notification.
 */
package com.garronia.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.helper.AirBopImageDownloader;
import com.garronia.single_theme.SplashActivity;

import java.util.Calendar;

public class MyGcmListenerService extends GcmListenerService {

	/**
	 * Called when message is received.
	 *
	 * @param from SenderID of the sender.
	 * @param data Data bundle containing message data as key/value pairs.
	 */
	@Override
	public void onMessageReceived(String from, Bundle data) {

        try {
			String message = data.getString("message");
			if (data.getString("type") != null) {
				// A non-numeric type throws NumberFormatException here, which the outer catch
				// swallows before anything is shown.
				int notificationType = Integer.parseInt(data.getString("type"));
				String notificationItemID = data.getString("ref_id");
				
				Bitmap message_bitmap = null;
				if (data.getString("image_url") != null
						&& !data.getString("image_url").equals("")) {
					// The download runs inline before the notification is built, so its time
					// delays the notification; a null result falls back to the text-only builder.
					message_bitmap = AirBopImageDownloader
							.downloadBitmap(data.getString("image_url"));
					
				}
	
				// This timestamp is the notification's displayed time, its id and the
				// PendingIntent request code; the int cast keeps only its low 32 bits.
				long when = Calendar.getInstance().getTimeInMillis();
		        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		        
		        Intent receiveIntent = new Intent(this, SplashActivity.class);
		        receiveIntent.putExtra("notification_type", notificationType);
		        receiveIntent.putExtra("notification_item_id", notificationItemID);
		         
		        if(receiveIntent != null) {
		            // FLAG_ACTIVITY_CLEAR_TASK is only available from Honeycomb on
		            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		                // CLEAR_TASK with NEW_TASK empties the app's existing task, so a tap
		                // starts fresh at SplashActivity instead of resuming an older screen.
		                receiveIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
		                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		            } else {
		                receiveIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            }
		        }
		        // Each notification's id is its request code too, so each keeps its own extras.
		        PendingIntent notificationIntent = PendingIntent.getActivity(this, (int) when, receiveIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		        
				NotificationCompat.Builder mBuilder;

                // The two builders differ only in the big-picture style; setAutoCancel removes the
                // notification once it is tapped.
                if (message_bitmap == null) {
                    mBuilder =
                            new NotificationCompat.Builder(getApplicationContext())
                                    .setSmallIcon(R.drawable.icon)
                                    .setContentTitle(getString(R.string.app_name))
                                    .setContentIntent(notificationIntent)
                                    .setAutoCancel(true)
                                    .setContentText(message)
                                    .setWhen(when)
                                    .setSound(sound);
                } else {
                    mBuilder =
                            new NotificationCompat.Builder(getApplicationContext())
                                    .setSmallIcon(R.drawable.icon)
                                    .setContentTitle(getString(R.string.app_name))
                                    .setContentIntent(notificationIntent)
                                    .setAutoCancel(true)
                                    .setContentText(message)
                                    .setWhen(when)
                                    .setStyle(new NotificationCompat.BigPictureStyle()
                                            .bigPicture(message_bitmap))
                                    .setSound(sound);

                }
				
				MyApplication myApplication = (MyApplication) getApplicationContext();
				// In preview mode the notification is built but never posted.
				if(!myApplication.IS_APP_PREVIEW){
					notificationManager.notify((int) when, mBuilder.build());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
