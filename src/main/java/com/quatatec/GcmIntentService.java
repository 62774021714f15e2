package com.quatatec;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Traite un push : dialogue si MainActivity est au premier plan, notification sinon
 */
public class GcmIntentService extends IntentService {
	/**
	 * Static, so shared across the process.
	 */
	public static String ouverture = ""; // page a ouvrir au prochain chargement
	public static String idPush = "";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		String message = extras.getString("message", "");
		String module = extras.getString("module", "");
		String idpush = extras.getString("idpush", "");
		String versionapp = extras.getString("versionapp", "");
		idPush = idpush;
		if (MainActivity.self != null && MainActivity.self.active) {
			MainActivity.self.AfficherDialogNotification(message, module, idpush, versionapp);
		} else {
			ouverture = module;
			Intent ouvrir = new Intent(this, MainActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
					.addCategory("GCMINTENTSERVICE_INTENT_CATEGORY")
					.putExtra("intentextraidpush", idpush)
					.putExtra("intentextraversionapp", versionapp)
					.setData(Uri.parse("appliclub://page=" + module));
			// The fixed id 1 makes each new notification replace the previous one;
			// FLAG_UPDATE_CURRENT puts the new extras into an existing PendingIntent.
			Notification notification = new Notification.Builder(this)
					.setSmallIcon(android.R.drawable.stat_notify_chat)
					.setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
					.setContentText(message)
					.setAutoCancel(true)
					.setContentIntent(PendingIntent.getActivity(this, 0, ouvrir, PendingIntent.FLAG_UPDATE_CURRENT))
					.build();
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, notification);
		}
	}
}
