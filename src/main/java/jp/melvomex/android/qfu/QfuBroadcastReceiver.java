/*
 * Turns QfuService status broadcasts into one status-bar notification. onReceive maps the "status"
 * extra values "start", "uploading", "success" and "failed" to a message string and passes it to
 * setNotification, which delegates to setNotificationOld. Any other status shows nothing. Every
 * notification uses R.string.qfu_app_name as its id, so each new status replaces the previous one.
 */
package jp.melvomex.android.qfu;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class QfuBroadcastReceiver extends BroadcastReceiver{
	/**
	 * Callback set named after the upload states; each receives the broadcast intent.
	 */
	public interface Observer{
		public void onUploading(Intent intent);
		public void onPostFailed(Intent intent);
		public void onPostFinished(Intent intent);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Status values are compared exactly, in order, so case or spelling variants fall through
		// every branch.
		if(intent.getStringExtra("status").equals("start")){
			setNotification(context,intent,context.getString(R.string.qfu_app_name), context.getString(R.string.qfu_start) );
		}else if(intent.getStringExtra("status").equals("uploading")){
			setNotification(context,intent,context.getString(R.string.qfu_app_name), context.getString(R.string.qfu_uploading));			
		}else if(intent.getStringExtra("status").equals("success")){
			setNotification(context,intent,context.getString(R.string.qfu_app_name), context.getString(R.string.qfu_success) );
		}else if(intent.getStringExtra("status").equals("failed")){
			setNotification(context,intent,context.getString(R.string.qfu_app_name), context.getString(R.string.qfu_failed) );
		}
	}
	
	public void setNotification(Context ctx,Intent intent,String ticker,String contentText) {
		setNotificationOld(ctx,intent,ticker,contentText);
	}
	public void setNotificationOld(Context ctx,Intent intent,String ticker,String contentText) {
			NotificationManager nman =(NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			// Uses the legacy Notification constructor with setLatestEventInfo; the app name is
			// both ticker and title, and the status string is the text.
			Notification notif =new Notification(R.drawable.qfu_icon_notif, ticker, System.currentTimeMillis());
			Intent it = new Intent("NONE");
			// FLAG_ACTIVITY_NEW_TASK is required because the intent is launched from outside an
			// activity context.
			PendingIntent pit = PendingIntent.getActivity(ctx, 0, it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
			notif.setLatestEventInfo(ctx, ticker, contentText,  pit);
			// Plain assignment sets auto-cancel, so a tap dismisses the notification.
			notif.flags = Notification.FLAG_AUTO_CANCEL;

			nman.notify(R.string.qfu_app_name, notif);
	}
	

	
	/**
	 * Builds the notification with NotificationCompat, appending the "file" extra to the text and
	 * opening the "url" extra on tap. If building the tap intent throws, for example when
	 * Uri.parse receives a null url, it falls back to the same notification without a content
	 * intent.
	 */
	public void setNotificationNew(Context ctx,Intent intent,String ticker,String contentText) {
		Bundle extras = intent.getExtras();
		String file= extras.getString("file");
		
		NotificationManager notificationManager =(NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notif;
		try{
			Uri uri = Uri.parse(extras.getString("url"));
			Intent newIntent = new Intent(Intent.ACTION_VIEW, uri);
			PendingIntent contentIntent = PendingIntent.getActivity(ctx,0,newIntent, 0);
			notif =  new NotificationCompat.Builder(ctx)
			.setSmallIcon(R.drawable.qfu_icon_notif)
			.setAutoCancel(true)
			.setTicker(ticker)
			.setContentIntent(contentIntent)
			.setNumber(7)
			.setContentTitle(ctx.getString(R.string.qfu_app_name))
			.setContentText(contentText+file)
			.getNotification();
			
		}catch (Exception e){
		
			notif =  new NotificationCompat.Builder(ctx)
		.setSmallIcon(R.drawable.qfu_icon_notif)
		.setAutoCancel(true)
		.setTicker(ticker)
		.setNumber(7)
		.setContentTitle(ctx.getString(R.string.qfu_app_name))
		.setContentText(contentText+file)
		.getNotification();
		}
		notificationManager.notify(R.string.qfu_app_name, notif);
	}
}
