/*
 * Stand-in for Google's GCM client library (com.google.android.gms.gcm), which no registry here serves:
 * only the members that GcmRegister calls. register gives a new registration id, made on this device.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	/**
	 * This stub ignores senderIds and never throws, unlike GCM, which gets the id from Google's
	 * servers and can throw IOException.
	 */
	public String register(String... senderIds) throws IOException {
		return UUID.randomUUID().toString();
	}
}
