/*
 * Only the "com.selsadex.UPDATE_STATUS" action is handled. Its JSON payload, taken from the
 * "com.avos.avoscloud.Data" extra, supplies the title and alert text. It may also carry
 * messageType, questionId and answerId, which are copied as extras into an intent that opens
 * WelcomeActivity when the notification is tapped. Every step runs inside one try, so a missing
 * key, malformed JSON or a missing extras bundle stops the work, and the failure is only logged.
 * The intent, notification and manager are all built from AVOSCloud.applicationContext, not from
 * the receiver's own context.
 */
package com.selsadex.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.selsadex.activities.WelcomeActivity;
import com.selsadex.aihu.R;
import com.selsadex.tools.AiLog;
import com.selsadex.tools.NotificationID;
import com.avos.avoscloud.AVOSCloud;

import org.json.JSONObject;

/**
 * 接收{@link com.avos.avoscloud.PushService PushService}发来的广播消息
 * 并发出一条自定义的通知
 */
public class AihuPushNotificationReceiver extends BroadcastReceiver
{
	
	@Override
    public void onReceive(Context context, Intent intent) 
    {
        String action = intent.getAction();
        JSONObject pushData;

        AiLog.i(this , "Receive Broadcast with action " + action);
        
        try 
        {
            // A null action throws here inside the try and ends up in the catch, so nothing is
            // posted.
            if (action.equals("com.selsadex.UPDATE_STATUS")) 
            {
                pushData = new JSONObject(intent.getExtras().getString(
                        "com.avos.avoscloud.Data"));

                // JSONObject.getString throws if "title" or "alert" is absent, which means the
                // notification is skipped.
                String title = pushData.getString("title");
                String message = pushData.getString("alert");
                

                Intent resultIntent = new Intent(AVOSCloud.applicationContext , WelcomeActivity.class);
                // Marks the launch as coming from a push so WelcomeActivity can tell it apart.
                resultIntent.putExtra("com.aihu.activities.WelcomeActivity.KEY_FROM_PUSH_NOTIFICATION" , true);
                
                //按照约定的消息格式处理页面跳转过程
                if(pushData.has("messageType"))
                {
                	// An optional key is copied only when present, so WelcomeActivity finds no
                	// extra for a key the payload omits.
                	String messageType = pushData.getString("messageType");
                	resultIntent.putExtra("com.aihu.activities.WelcomeActivity.KEY_MESSAGE_TYPE" , messageType);
                }
                
                if(pushData.has("questionId"))
                {
	                String questionId = pushData.getString("questionId");
	                resultIntent.putExtra("com.aihu.activities.WelcomeActivity.KEY_QUESTION_ID" , questionId);
                }
                
                if(pushData.has("answerId"))
                {
                	String answerId = pushData.getString("answerId");
                	resultIntent.putExtra("com.aihu.activities.WelcomeActivity.KEY_ANSWER_ID" , answerId);
                }
                
                 

                
                // An id not used before gives a separate notification; a repeated id replaces the
                // earlier one. As the request code, it gives each notification its own PendingIntent.
                int mNotificationId = NotificationID.getID();
                // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take on these new
                // extras instead of keeping stale ones.
                PendingIntent pendingIntent = 
                		PendingIntent.getActivity(
                				AVOSCloud.applicationContext, 
                				mNotificationId, 
                				resultIntent,
						        PendingIntent.FLAG_UPDATE_CURRENT);
                
                
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(AVOSCloud.applicationContext)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setTicker(message);
                
                mBuilder.setContentIntent(pendingIntent);
                
                
                // Tapping the notification also dismisses it.
                mBuilder.setAutoCancel(true);

                // The first value is the delay before vibrating, so this waits 1000 ms and then
                // vibrates for 1000 ms.
                mBuilder.setVibrate(new long[]{1000, 1000});
                
                
                // Plays the user's default notification sound.
                Uri uri = Settings.System.DEFAULT_NOTIFICATION_URI;
                mBuilder.setSound(uri);


                NotificationManager mNotifyMgr = (NotificationManager)AVOSCloud.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
                // The same id doubles as the PendingIntent request code.
                mNotifyMgr.notify(mNotificationId, mBuilder.build());

            }
        } 
        catch (Exception e) 
        {
        	// Any failure in parsing or posting ends here; the broadcast is dropped, leaving only
        	// a log line.
        	AiLog.e(this , e.getLocalizedMessage());
        }

    }

}
