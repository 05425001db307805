/*
 * Handles broadcasts from the push service, choosing a branch by the intent's action. A pushed
 * message has its "message_string" extra forwarded as "message" to WelcomeActivity. A RECEIVE
 * broadcast has its method, error code and content extras read. A tapped notification either opens
 * the link in its content in a browser or opens WelcomeActivity with the notification title and
 * content, and both paths record an analytics event first.
 */
package com.solravik.room;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

public class PushMessageReceiver extends BroadcastReceiver{
    /** TAG to Log */
    public static final String TAG = PushMessageReceiver.class.getSimpleName();
    AlertDialog.Builder builder;
    

	@Override
	public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.baidu.android.pushservice.action.MESSAGE")) {
            // 获取消息内容
            String message = intent.getExtras().getString("message_string");
            
            Intent responseIntent = new Intent("com.baiud.pushdemo.action.MESSAGE");
            responseIntent.putExtra("message", message);
            // setClass makes the intent explicit, so WelcomeActivity is started whatever the
            // custom action string says.
            responseIntent.setClass(context, WelcomeActivity.class);
            // A receiver's context is not an Activity, so Android requires FLAG_ACTIVITY_NEW_TASK
            // to start an activity from it.
            responseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(responseIntent);
        } else if (intent.getAction().equals("com.baidu.android.pushservice.action.RECEIVE")) {
            // 获取方法
            final String method =
                    intent.getStringExtra("method");
            // 方法返回错误码
            final int errorCode = intent.getIntExtra("error_msg",
                    0);
            // 返回内容
            final String content = new String(intent.getByteArrayExtra("content"));
        } else if (intent.getAction().equals("com.baidu.android.pushservice.action.notification.CLICK")) {
        	
            Log.d(TAG, "intent=" + intent.toUri(0));
            Intent intent1 = new Intent();
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent1.setClass(context, WelcomeActivity.class);
            String notificationTitle = intent.getStringExtra("notification_title");
            intent1.putExtra("notification_title", notificationTitle);
            String notificationContent = intent.getStringExtra("notification_content");
            intent1.putExtra("notification_content", notificationContent);
            // Only the exact text "http:" is searched for, so content whose only links start with
            // "https:" goes to WelcomeActivity.
            if(notificationContent.indexOf("http:") >= 0){
                //open ad
                MobclickAgent.onEvent(context, "OpenPushAd");
                String url = notificationContent.substring(notificationContent.indexOf("http:"),notificationContent.length());
                Uri uri = Uri.parse(url);    
                Intent i=new Intent("android.intent.action.VIEW", uri);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	// Pins the view intent to the stock browser component, so it opens there rather
            	// than in whatever app the user prefers; without a stock browser, any app that views links.
            	i.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                try {
                    context.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    context.startActivity(i.setComponent(null));
                }
            }else{
              //open welcome activity
                MobclickAgent.onEvent(context, "OpenPush");
                // intent1 is built before the branch but started only on this path.
                context.startActivity(intent1);	
            }
        }
    }

}
