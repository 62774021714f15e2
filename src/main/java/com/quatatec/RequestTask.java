package com.quatatec;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Requete HTTP hors du fil de l'interface : GET, POST d'un formulaire deja encode ou d'un fichier (multipart).
 * La reponse revient au listener sur le fil de l'interface.
 */
public class RequestTask extends AsyncTask<Void, Void, byte[]> {
	protected static final String TAG = "appliclub_requesttask";

	public interface ResponseListener {
		/** inputLine : le corps en texte si texte, "" sinon ou en cas d'echec ; data : le corps en octets sans texte, null en cas d'echec */
		void onReceive(String inputLine, byte[] data);
	}

	protected String url;
	protected String params;
	protected File fichier;
	protected ResponseListener listener;
	protected boolean texte;

	public RequestTask(String url, String params, ResponseListener listener, boolean texte) {
		this(url, params, null, listener, texte);
	}

	public RequestTask(String url, ResponseListener listener, boolean texte) {
		this(url, null, null, listener, texte);
	}

	/** fichier : envoye en multipart/form-data quand params est null */
	protected RequestTask(String url, String params, File fichier, ResponseListener listener, boolean texte) {
		this.url = url;
		this.params = params;
		this.fichier = fichier;
		this.listener = listener;
		this.texte = texte;
		execute();
	}

	@Override
	protected byte[] doInBackground(Void... rien) {
		try {
			HttpURLConnection connexion = (HttpURLConnection) new URL(url).openConnection();
			// params wins over fichier. With neither, the request is a GET.
			if (params != null) {
				connexion.setDoOutput(true);
				connexion.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connexion.getOutputStream().write(params.getBytes("UTF-8"));
			} else if (fichier != null) {
				String limite = "AppliClub" + System.currentTimeMillis();
				connexion.setDoOutput(true);
				connexion.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + limite);
				OutputStream sortie = connexion.getOutputStream();
				// One part named image. The blank line separates the part headers from the raw
				// file bytes.
				sortie.write(("--" + limite + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"" + fichier.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				try (InputStream entree = new FileInputStream(fichier)) {
					Fonctions.copier(entree, sortie);
				}
				// The closing boundary is the opening one followed by "--".
				sortie.write(("\r\n--" + limite + "--\r\n").getBytes("UTF-8"));
			}
			// The whole body is held in memory.
			ByteArrayOutputStream reponse = new ByteArrayOutputStream();
			// HttpURLConnection throws here for a status of 400 or more, so such replies come back
			// null like network failures.
			try (InputStream entree = connexion.getInputStream()) {
				Fonctions.copier(entree, reponse);
			}
			return reponse.toByteArray();
		} catch (IOException e) {
			Log.e(TAG, "Requete " + url + " : " + e.getMessage());
			return null;
		}
	}

	@Override
	protected void onPostExecute(byte[] data) {
		// In text mode the listener gets (body as UTF-8, or "" on failure, null). Otherwise it
		// gets ("", bytes or null).
		listener.onReceive(texte && data != null ? new String(data, Charset.forName("UTF-8")) : "", texte ? null : data);
	}
}
