/*
 * Builds and posts status-bar notifications from a layout, icon and tap intent stored once by
 * init, which must run before any other method. The playing notification shows StreamingService's
 * short and long texts, and StreamingService also passes it to startForeground. All purchase
 * notifications share one id, so each replaces the previous one until cancelPurchaseNotification
 * removes it.
 */
package com.bralevio.rc.core.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.streaming.StreamingService;

public class Notifier {
	/**
	 * Shared with StreamingService's startForeground call, so showPlayingNotification replaces the
	 * foreground notification rather than adding a second one.
	 */
	public static final int PLAYING_NOTIFICATION_ID = 17;
	public static final int BILLING_NOTIFICATION_ID = 27;

	private static int iconResource;
	private static Intent intent;
	private static int layoutId;
	private static int iconViewIdInLayout;
	private static int iconSrcIdInLayout;
	private static int textViewIdInLayout;

	public static void init(int iconResource, int layoutId, int iconViewIdInLayout, int iconSrcIdInLayout, int textViewIdInLayout, Intent intent) {
		Notifier.iconResource = iconResource;
		Notifier.layoutId = layoutId;
		Notifier.iconViewIdInLayout = iconViewIdInLayout;
		Notifier.iconSrcIdInLayout = iconSrcIdInLayout;
		Notifier.textViewIdInLayout = textViewIdInLayout;
		Notifier.intent = intent;
		// Adds the flag to the caller's own Intent object, which then serves as the tap target for
		// every notification here.
		Notifier.intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	}

	public static Notification createPlayingNotification() {
		Context context = AppletApplication.getInstance().getApplicationContext();
		// Needs a running StreamingService, because both texts are read through getInstance.
		CharSequence tickerText = StreamingService.getInstance().getNotificationShortText();

		Notification notification = new Notification(iconResource, tickerText, System.currentTimeMillis());
		RemoteViews contentView = new RemoteViews(context.getPackageName(), layoutId);
		contentView.setImageViewResource(iconViewIdInLayout, iconSrcIdInLayout);
		// Short text on the first line and long text on the second; for example, a station name,
		// then its details.
		String text = tickerText + "\n" + StreamingService.getInstance().getNotificationLongText();
		contentView.setTextViewText(textViewIdInLayout, text);
		notification.contentView = contentView;
		// Every pending intent here uses request code 0 and the same intent, so all notifications
		// open the same screen.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
		notification.contentIntent = contentIntent;

		return notification;
	}

	public static void showPlayingNotification() {
		Context context = AppletApplication.getInstance().getApplicationContext();
		NotificationManager notificationManager = getNotificationManager(context);
		Notification notification = createPlayingNotification();
		// The ongoing flag is added only on this path; the notification passed to startForeground
		// is used without it.
		notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(PLAYING_NOTIFICATION_ID, notification);
	}

	public static void showPurchasePendingNotification(Context context) {
		NotificationManager notificationManager = getNotificationManager(context);
		Notification notification = new Notification(iconResource,
			Localization.getString("LABEL_PURCHASE_INPROGRESS"),
			System.currentTimeMillis());
		// Marked ongoing so the user cannot dismiss it until the done notice replaces it or it is
		// cancelled.
		notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
		notification.setLatestEventInfo(context,
			Localization.getString("PRODUCT_NAME"),
			Localization.getString("LABEL_PURCHASE_INPROGRESS"),
			contentIntent);
		notificationManager.notify(BILLING_NOTIFICATION_ID, notification);
	}

	public static void showPurchaseDoneNotification(Context context, boolean succeeded) {
		NotificationManager notificationManager = getNotificationManager(context);
		String text = Localization.getString((succeeded ? "LABEL_PURCHASE_SUCCEEDED" : "LABEL_PURCHASE_FAILED")) + ".";
		Notification notification = new Notification(iconResource, text, System.currentTimeMillis());
		// Auto-cancel removes the result notice when the user taps it.
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
		notification.setLatestEventInfo(context, "Example_Radio", text, contentIntent);
		notificationManager.notify(BILLING_NOTIFICATION_ID, notification);
	}

	public static void cancelPurchaseNotification(Context context) {
		NotificationManager notificationManager = getNotificationManager(context);
		notificationManager.cancel(BILLING_NOTIFICATION_ID);
	}

	private static NotificationManager getNotificationManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
