package com.quatatec;

import android.net.Uri;

import java.io.File;

/**
 * Requete HTTP dont la reponse revient en texte avec le parametre id de son adresse :
 * GET, ou POST d'un fichier en multipart/form-data
 */
public class Requetehttp {
	public interface HttpResponseListener {
		/** id : le parametre id de l'adresse, "" sans lui ; response : le corps, "" en cas d'echec */
		void onReceive(String id, String response);
	}

	public Requetehttp(String url, HttpResponseListener listener) {
		this(url, null, listener);
	}

	public Requetehttp(String url, File file, final HttpResponseListener listener) {
		// An address ending in agenda?id=x gives "x", and an address with no id gives "".
		String id = Uri.parse(url).getQueryParameter("id");
		final String idRetour = id == null ? "" : id;
		// A null file makes a GET. Text mode makes a failure reach the listener as "".
		new RequestTask(url, null, file, new RequestTask.ResponseListener() {
			@Override
			public void onReceive(String inputLine, byte[] data) {
				listener.onReceive(idRetour, inputLine);
			}
		}, true);
	}
}
