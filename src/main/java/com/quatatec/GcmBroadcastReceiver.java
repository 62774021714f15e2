package com.quatatec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Recoit les push et les passe, avec leurs extras, a GcmIntentService
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The same intent is redirected, keeping its action and extras for onHandleIntent.
		context.startService(intent.setClass(context, GcmIntentService.class));
	}
}
