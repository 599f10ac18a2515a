/*
 * Shows video export progress as a status-bar notification built on a custom RemoteViews layout.
 * showProgress passes each update to the inner NotificationView, which fills the layout's text,
 * icon and progress bar and posts the notification, or cancels it once the export is finished. The
 * constructor's context must be an Activity, since its local class name picks the activity that a
 * tap opens. An update that names a different targetActivity swaps in a new PendingIntent.
 */
package com.pelvarel.videoconverter.manager;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.RemoteViews;

import com.pelvarel.videoconverter.R;
import com.pelvarel.videoconverter.bean.ExportProgress;

public class ExportNotifier {

	/**
	 * Obtained in the constructor and used by NotificationView for both notify and cancel.
	 */
	private NotificationManager  notificationManager;
	private NotificationView notificationView;
	
	private int notificationId;
	private Context context;
	
	/**
	 * notificationId is always 1 after construction. Every instance
	 * therefore posts under id 1 and updates the same notification.
	 */
	public ExportNotifier(Context context){
		notificationView = null;
		notificationId=0;
		this.context=context;
		
		notificationId++;
		
		if (notificationManager == null) {
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
		
		 if (notificationView == null) {
			 notificationView = new NotificationView(context);
        }
	}
	public void showProgress(ExportProgress progress,boolean finished) {     
		notificationView.updateProgress(progress,notificationId,finished);
    }
	
	 /**
	  * Holds one Notification and one RemoteViews that every update changes in place, and
	  * remembers the class name of the activity the current content intent opens.
	  */
	 class NotificationView {
		private Context context;
		private Notification notification;
		private RemoteViews remoteViews;
		private String lastClassName;

		public NotificationView(Context context) {
			this.context = context;
		        initNotification();
		}

		private void initNotification() {
			notification = new Notification();
		    notification.icon = R.mipmap.ic_launcher;

		    // The cast makes the Activity context a precondition; any other context throws
		    // ClassCastException here.
		    PendingIntent contentIntent = createContentIntent(context,((Activity)context).getLocalClassName());
		    notification.contentIntent = contentIntent;

		    remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_export_video_notify_view);
		    notification.contentView = remoteViews;
		}
		
		/**
		 * Records className as lastClassName so that updateProgress can tell whether the target
		 * changed. The request code varies with uptimeMillis, so intents made at different times
		 * get different codes. FLAG_AUTO_CANCEL dismisses the notification when it is tapped.
		 */
		public  PendingIntent createContentIntent(Context context, String className){
			lastClassName=className;
			Intent intent = new Intent();
			// getLocalClassName is relative to the package. A name without the package prefix is
			// completed with it, e.g. "activity.X" becomes
			// "com.pelvarel.videoconverter.activity.X".
			if(className.contains("com.pelvarel.videoconverter")){
				intent.setComponent(new ComponentName(context.getPackageName(), className));
			}else{
				intent.setComponent(new ComponentName(context.getPackageName(), "com.pelvarel.videoconverter."+className));
			}
	        // NEW_TASK is needed because the activity is started from a notification rather than
	        // from an activity.
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
			return PendingIntent.getActivity(context, (int)SystemClock.uptimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		/**
		 * When finished is true, the notification is cancelled whatever progress holds, even null.
		 * Otherwise a null progress does nothing, and a progress of 42 shows "42%" with the bar at
		 * 42 of 100.
		 */
		public void updateProgress(final ExportProgress progress,final int id,boolean finished){
			if(finished){
				cancelProgress(id);
			}else{
				if(progress == null) return;
				remoteViews.setTextViewText(R.id.tv_export_video_notify_name, progress.title);
				remoteViews.setTextViewText(R.id.tv_export_video_notify_speed, progress.content);
				remoteViews.setTextViewText(R.id.tv_export_video_notify_progress, progress.progress+"%");
				remoteViews.setImageViewResource(R.id.iv_export_video_notify_icon, notification.icon);
				// progress is drawn against a fixed maximum of 100.
				remoteViews.setProgressBar(R.id.pb_export_video_notify_progress_datalen, 100, progress.progress, false); 
				notification.tickerText = progress.title;
				// A new content intent is built only when the target differs from the last one, so
				// repeated updates reuse the existing PendingIntent.
				if(progress.targetActivity != null && lastClassName != null){
        			if(!lastClassName.equals(progress.targetActivity)){
        				PendingIntent contentIntent = createContentIntent(context,progress.targetActivity);
		        	    notification.contentIntent = contentIntent;
        			}
        		}
				notifyProgress(id);
			}
		}
	 
		private void notifyProgress(int id) {
			// Posting again under the same id replaces the notification already shown, so each
			// update redraws it in place.
			notificationManager.notify(id, notification);
	    }
		
		private void cancelProgress(int id){
			notificationManager.cancel(id);
		}
	}
}
