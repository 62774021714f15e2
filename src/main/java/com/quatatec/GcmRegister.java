package com.quatatec;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Inscription au service de push : l'identifiant et la versionCode sous laquelle il a ete obtenu
 * sont gardes dans les preferences de MainActivity ("registration_id", "appVersion")
 */
public class GcmRegister {
	protected static final String TAG = "appliclub_gcmregister";
	protected static final String SENDER_ID = "123456789012";

	protected Context context;
	protected SharedPreferences preferences;

	public GcmRegister(Context context) {
		this.context = context;
		// Same file name as MainActivity's own preferences.
		preferences = context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		// Creating the object already starts a registration when none is kept.
		onResume();
	}

	/** S'inscrit, hors du fil de l'interface, quand aucun identifiant n'est garde pour cette version */
	public void onResume() {
		// A failed registration stores nothing, so the next call retries.
		if (getRegistrationId().length() > 0) return;
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... rien) {
				try {
					String id = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
					// commit writes synchronously, which is acceptable off the UI thread. The
					// versionCode is stored with the id so getRegistrationId drops it after an app
					// update.
					preferences.edit().putString("registration_id", id).putString("appVersion", String.valueOf(getAppVersion())).commit();
				} catch (IOException e) {
					Log.e(TAG, "Inscription au push : " + e.getMessage());
				}
				return null;
			}
		}.execute();
	}

	/** L'identifiant garde, "" sans lui ou s'il a ete obtenu sous une autre version */
	public String getRegistrationId() {
		// A stored "12" with versionCode 13 gives "", so the next onResume registers again.
		if (!preferences.getString("appVersion", "").equals(String.valueOf(getAppVersion()))) return "";
		return preferences.getString("registration_id", "");
	}

	protected int getAppVersion() {
		try {
			// Looks up this app's own package. The checked exception is rethrown unchecked.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
