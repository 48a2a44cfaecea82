/*
 * Receives push messages through the Google Cloud Messaging client library, updates stored
 * notification state and shows status-bar notifications. onMessage keeps the context, applies a
 * Samsung launcher badge when a count is sent, and passes only "push_notif" and "inbox_msg"
 * messages on to updateNotifications. That method marks the push as received, builds a
 * notification when the user is probably logged in or logged-out mode is on, and for default
 * pushes then posts a state update to the main thread. generateNotification groups default pushes
 * by push id using the stored alert list, picks the screen to open through the intent action, and
 * adds action buttons that call NotifActionService. getContentTitle needs ctx, which only
 * onMessage sets.
 */
package com.caldavia.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.core.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.caldavia.android.controls.login.LoginManager;
import com.caldavia.android.silos.SiloUtils;
import com.caldavia.android.util.NotificationsUtils;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.QUtil;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
	
	private static final String TAG = GCMIntentService.class.getSimpleName();
	/**
	 * Set on every onMessage and read by getContentTitle; while it is null the content title stays
	 * empty.
	 */
	private Context ctx;
	
	/**
	 * Values of the "push_type" extra: default pushes are grouped per push id from stored state,
	 * promo pushes open the given url, and any other value, including -1 for a missing extra,
	 * opens the home screen.
	 */
	private static final int DEFAULT_PUSH_TYPE = 1;
	private static final int PROMO_PUSH_TYPE = 2;
	
	public GCMIntentService() {
	    super("YOUR_GCM_SENDER_ID");
	}
	
	@Override
	protected void onRegistered(Context context, String regId) {
		QLog.v(TAG, "Device registered: regId = " + regId);
		NotificationsUtils.INSTANCE.sendRegistrationIdToBackend(regId, null);
	}
	
	@Override
	protected void onUnregistered(Context context, String regId) {
		QLog.i(TAG, "Device unregistered");
		// The registered-on-server flag is cleared only if it was set, so repeated unregister
		// callbacks are just logged.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			GCMRegistrar.setRegisteredOnServer(context, false);
		} else {
			QLog.v(TAG, "Ignoring unregister callback");
		}
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		ctx = context;
		Bundle extras = intent.getExtras();
		QLog.v(TAG, "extras: " + extras);
		// Messages without extras are ignored entirely.
		if (!extras.isEmpty()) {
			// Badge count: Samsung-specific
			int badgeCount = Integer.parseInt(extras.getString("badge", "-1"));
			if (badgeCount != -1) {
				QUtil.setSamsungHomescreenBadge(this, badgeCount);
			}
			
			// An actual notification only arrived if qmsg_type is push_notif or inbox_msg
			String qmsgType = extras.getString("qmsg_type");
			// Other message types only update the badge.
			if ("push_notif".equals(qmsgType) || "inbox_msg".equals(qmsgType)) {
				updateNotifications(extras);
			}
		}
	}
	
	@Override
	protected void onDeletedMessages(Context context, int total) {
		QLog.i(TAG, "Received deleted messages notification");
	}
	
	@Override
	public void onError(Context context, String errorId) {
		QLog.e(TAG, "Received error: " + errorId);
	}
	
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		QLog.w(TAG, "Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}
	
	private void updateNotifications(Bundle extras) {
		final String alert = extras.getString("alert");
		final String type = extras.getString("qmsg_type");
		// push_type goes through parseInteger, so a missing or non-numeric value becomes -1, while
		// push_id is parsed straight from its string.
		int push_type = parseInteger(extras.get("push_type"));
		final String pnid = extras.getString("pnid");
		final int push_id = Integer.parseInt(extras.getString("push_id"));
		
		// Update the notification state
		NotificationsUtils.INSTANCE.markPushNotification(pnid, NotificationsUtils.NotifState.RECEIVED);
		
		// Generate notification
		if ((LoginManager.INSTANCE.isProbablyLoggedIn() || Quora.useLoggedOutMode()) && alert != null && alert.length() > 0) {
			// Send a status bar notification for logged-in users or if logged-out mode is set
			generateNotification(extras);
		}
		
		// onMessage runs on the intent service's worker thread, so the state update is posted to
		// the main looper. It is posted only after generateNotification has returned, so that
		// method reads the alert list without this alert and counts it by adding one.
		if (push_type == DEFAULT_PUSH_TYPE && alert != null && alert.length() > 0) {
			Handler refresher = new Handler(Looper.getMainLooper());
			refresher.post(new Runnable() {
				@Override
				public void run() {
					NotificationsUtils.INSTANCE.updateNotificationState(push_id, alert, type, pnid, null, 1, null, null, null);
				}
			});
		}
	}
	
	@SuppressWarnings("deprecation")
	private void generateNotification(Bundle extras) {
		long when = System.currentTimeMillis();
		// Both counts fall back to -1 when absent, which feeds the cancel check below.
		int unread_msgs = parseInteger(extras.get("unread_msgs"));
		int notif_count = parseInteger(extras.get("notif_count"));
		int count = 1;
		String alert = extras.getString("alert");
		String type = extras.getString("qmsg_type");
		String url = extras.getString("url");
		String language = extras.getString("language");
		String subdomain = extras.getString("subdomain");
		String iconURL = extras.getString("large_icon");
		int push_type = parseInteger(extras.get("push_type"));
		int push_id = parseInteger(extras.get("push_id"));
		final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Instantiate notification objects
		int icon = R.drawable.logo_compact_white_border;
		
		// NEW_TASK lets the activity start from the service's context; CLEAR_TOP brings an
		// existing instance to the top of its task instead of stacking another.
		Intent notificationIntent = new Intent(this, QuoraActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		notificationIntent.putExtra("language", language);
		notificationIntent.putExtra("subdomain", subdomain);
		
		NotificationsUtils.INSTANCE.createNotificationChannels(this);
		// Channels are created before the builder refers to the default channel id.
		NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this, NotificationsUtils.NotifChannel.DEFAULT.getChannelId())
		.setContentText(alert)
		.setSmallIcon(icon)
		.setWhen(when);
		
		if (extras.containsKey("content_title")) {
			notifBuilder.setContentTitle(extras.getCharSequence("content_title"));
		}
		
		if (extras.containsKey("ticker")) {
			notifBuilder.setTicker(extras.getCharSequence("ticker"));
		}
		
		if (extras.containsKey("pending_number")) {
			notifBuilder.setNumber(parseInteger(extras.get("pending_number")));
		}
		
		// Style setters
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		// The style chosen from the "style" extra can be replaced below: grouped default pushes
		// switch to inbox style and single notifications end with big-text style. An inbox style
		// with an empty alert gets a one-space line.
		if ("inboxStyle".equals(extras.getString("style"))) {
			if (extras.containsKey("summary_text")) {
				inboxStyle.setSummaryText(extras.getCharSequence("summary_text"));
			}
			if (!alert.isEmpty()) {
				inboxStyle.addLine(alert);
			} else {
				inboxStyle.addLine(" ");
			}
			notifBuilder.setStyle(inboxStyle);
		} else if ("bigTextStyle".equals(extras.getString("style"))) {
			if (extras.containsKey("big_text")) {
				bigTextStyle.bigText(extras.getCharSequence("big_text"));
			}
			notifBuilder.setStyle(bigTextStyle);
		}
		
		switch (push_type) {
		case DEFAULT_PUSH_TYPE:
			NotificationsUtils.NotificationState states = NotificationsUtils.INSTANCE.readNotifications();
			NotificationsUtils.NotifList notifList = states.getNotifList(push_id);
			if (notifList.getAlertList() != null) {
				// count is the stored alerts for this push id plus the current one; two stored
				// alerts give 3.
				count = notifList.getAlertList().size() + 1;
			}
			// Example: with both counts absent, -1 + -1 = -2, so the notification under this push
			// id is cancelled and nothing is shown; counts of 0 and 0 pass.
			if (unread_msgs + notif_count < 0) {
				mNotificationManager.cancel(push_id);
				return;
			}
			
			CharSequence contentTitle = getContentTitle(count, language);
			notifBuilder.setContentTitle(contentTitle);
			
			// Inbox messages open a profile view and others the notification view; in a group, a
			// single "push_notif" entry switches to the notification view.
			if ("inbox_msg".equals(type)) {
				notificationIntent.setAction("com.caldavia.android.VIEW_PROFILE");
			} else {
				notificationIntent.setAction("com.caldavia.android.VIEW_NOTIFICATION");
			}
			
			if (count != 1 ) {
				// If there are multiple notifications, open the notifications view if any is a push notification
				boolean notifPush = false;
				for (String curType : notifList.getTypeList()) {
					if ("push_notif".equals(curType)) {
						notifPush = true;
						break;
					}
				}
				
				if (notifPush) {
					notificationIntent.setAction("com.caldavia.android.VIEW_NOTIFICATION");
				}
				// A group passes its pnid list and uses inbox style; a single alert carries its
				// url (not for inbox messages), snid and pnid instead.
				notificationIntent.putExtra("pnids", notifList.getPnidList());
				notifBuilder.setStyle(inboxStyle);
			} else {
				// If there is a single notification, open the given url
				bigTextStyle.bigText(alert);
				notifBuilder.setStyle(bigTextStyle);
				
				if (!"inbox_msg".equals(type)) {
					notificationIntent.putExtra("url", url);
				}
				if (extras.containsKey("snid")) {
					notificationIntent.putExtra("snid", parseInteger(extras.get("snid")));
				}
				if (extras.containsKey("pnid")) {
					notificationIntent.putExtra("pnid", extras.getString("pnid"));
				}
			}
			if (notifList.getAlertList() != null) {
				// Stored alerts are added from the last entry to the first, after any line added
				// above; a list of a then b adds b, then a.
				for (int i = notifList.getAlertList().size() - 1; i >= 0; i--) {
					inboxStyle.addLine(notifList.getAlertList().get(i));
				}
			}
			break;
			
		case PROMO_PUSH_TYPE:
			// Promo pushes always open the notification view with the given url.
			notificationIntent.setAction("com.caldavia.android.VIEW_NOTIFICATION");
			notificationIntent.putExtra("url", url);
			if (extras.containsKey("pnid")) {
				notificationIntent.putExtra("pnid", extras.getString("pnid"));
			}
			break;
			
		default:
			notificationIntent.setAction("com.caldavia.android.VIEW_HOME");
			break;
		}
		
		String pendingIntentFlag = extras.getString("pending_intent_flag");
		// The "pending_intent_flag" extra picks the PendingIntent mode; missing or unknown values
		// keep FLAG_UPDATE_CURRENT.
		int intentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
		
		if ("cancelCurrent".equals(pendingIntentFlag)) {
			intentFlag = PendingIntent.FLAG_CANCEL_CURRENT;
		} else if ("noCreate".equals(pendingIntentFlag)) {
			intentFlag = PendingIntent.FLAG_NO_CREATE;
		} else if ("oneShot".equals(pendingIntentFlag)) {
			intentFlag = PendingIntent.FLAG_ONE_SHOT;
		}
		
		Random rand = new Random();
		// A random request code makes the PendingIntent almost always distinct, so a later
		// notification does not overwrite the extras of an earlier one with the same action and
		// component.
		int rc = rand.nextInt();
		
		PendingIntent contentIntent = PendingIntent.getActivity(this, rc, notificationIntent, intentFlag);
		notifBuilder.setContentIntent(contentIntent);
		
		// Set large icon
		if (count == 1) {
			bigTextStyle.bigText(alert);
			notifBuilder.setStyle(bigTextStyle);
			
			Bitmap b = QUtil.INSTANCE.getBitmapFromURL(iconURL);
			if (b != null) {
				notifBuilder.setLargeIcon(QUtil.INSTANCE.circleCropBitmap(b));
			}
			
			if (extras.containsKey("actions")) {
				Intent intentService = new Intent(Quora.context, QuoraActivity.class);
				intentService.putExtra("language", language);
				intentService.putExtra("subdomain", subdomain);
				
				int notifType = parseInteger(extras.get("notif_type"));
				int snId = parseInteger(extras.get("snid"));
				
				try {
					// Each array entry becomes a button titled by its "title"; tapping starts
					// NotifActionService with a JSON payload of notif_type, snid and the entry's
					// "identifier", plus push_id as notificationId. Malformed JSON is logged and
					// stops adding buttons, keeping those already added.
					JSONArray actionArray = new JSONArray(extras.getString("actions"));
					for (int i = 0; i < actionArray.length(); i++) {
						JSONObject action = actionArray.getJSONObject(i);
						String actionTitle = action.optString("title");
						String actionId = action.optString("identifier");
						
						JSONObject jsonObj = new JSONObject();
						jsonObj.put("notif_type", notifType);
						jsonObj.put("snid", snId);
						jsonObj.put("action_id", actionId);
						
						String messageData = jsonObj.toString();
						Intent notificationActionIntent = new Intent(Quora.context, NotifActionService.class);
						notificationActionIntent.setAction("com.caldavia.android.CALL_API");
						notificationActionIntent.putExtra("message_data", messageData);
						notificationActionIntent.putExtra("notificationId", push_id);
						PendingIntent actionPendingIntent = PendingIntent.getService(this, rand.nextInt(), notificationActionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
						notifBuilder.addAction(i, actionTitle, actionPendingIntent);
					}
				} catch (JSONException e) {
					QLog.e(TAG, e.getMessage(), e);
				}
			}
		}
		
		Notification notification = notifBuilder.build();
		
		// Auto-cancel
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		// Posting under push_id replaces any notification already shown with that id, so grouped
		// alerts stay in one entry.
		mNotificationManager.notify(push_id, notification);
	}
	
	private CharSequence getContentTitle(int count, String language) {
		// Cache current locale information
		String currentLanguage = getResources().getConfiguration().locale.getLanguage();
		
		// Set content title with proper translation
		CharSequence contentTitle = "";
		if (ctx != null) {
			SiloUtils.INSTANCE.setAppLocale(ctx, language);
			
			// Example: count 3 gives "3 " followed by the multi_notif string, 1 gives
			// single_notif, and 0 or less gives an empty title.
			if (count <= 0) {
				contentTitle = "";
			} else if (count == 1) {
				contentTitle = ctx.getString(R.string.single_notif);
			} else {
				contentTitle = count + " " + ctx.getString(R.string.multi_notif);
			}
			SiloUtils.INSTANCE.setAppLocale(ctx, currentLanguage);
		}
		return contentTitle;
	}
	
	private int parseInteger(Object extra) {
		// Returns -1 for null or non-decimal text, since Integer.parseInt reports both with
		// NumberFormatException.
		int ret = -1;
		try {
			ret =  Integer.parseInt((String)extra);
		} catch (NumberFormatException e) {
		}
		return ret;
	}
	
	public static int getPushNotifID() {
		// Always returns 1.
		return 1; 
	}
}
