package com.quatatec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Gestion des fichiers du contenu (splash/, web/, properties.ini), du cache et des photos
 */
public class AppliClubFileManager {
	/**
	 * Log tag shared by every message of this class.
	 */
	protected static final String TAG = "appliclub_filemanager";

	public interface DeplacerSiNecessaireInterface {
		void debutDeplacement();
		void fin(boolean erreur);
	}

	protected Context context;
	public String mCurrentPhotoPath; // URI file: de la derniere photo demandee a l'appareil

	public AppliClubFileManager(Context context) {
		this.context = context;
	}

	/** Dossier du contenu, terminant par '/' */
	public String getPath() {
		// The copy, the update and the photos all write under this folder. Callers append relative
		// paths directly, hence the trailing slash.
		return context.getFilesDir().getAbsolutePath() + "/";
	}

	/** properties.ini est copie en dernier : sa presence dit que le contenu est en place */
	public boolean deplacementEffectue() {
		return new File(getPath() + "properties.ini").exists();
	}

	/** Copie le contenu livre dans les assets vers getPath() s'il n'y est pas encore */
	public void deplacerSiNecessaire(final DeplacerSiNecessaireInterface retour) {
		// When the content is already copied, fin is called at once on the caller's thread and
		// debutDeplacement is never called.
		if (deplacementEffectue()) {
			retour.fin(false);
			return;
		}
		retour.debutDeplacement();
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... rien) {
				try {
					// properties.ini must stay last. If any copy fails the marker is missing, so
					// the next start copies everything again and overwrites partial files.
					copierAsset("splash");
					copierAsset("web");
					copierAsset("properties.ini");
					// The Boolean is an error flag, so false means success.
					return false;
				} catch (IOException e) {
					Log.e(TAG, "Copie du contenu : " + e.getMessage());
					return true;
				}
			}

			@Override
			protected void onPostExecute(Boolean erreur) {
				retour.fin(erreur);
			}
		}.execute();
	}

	protected void copierAsset(String chemin) throws IOException {
		String[] fichiers = context.getAssets().list(chemin);
		// An asset path with no listed children is taken as a file. An empty asset folder would
		// make open throw and fail the whole copy.
		if (fichiers.length == 0) {
			try (InputStream entree = context.getAssets().open(chemin)) {
				ecrire(entree, new File(getPath() + chemin));
			}
		}
		// For a file the array is empty, so this loop does nothing.
		for (String fichier : fichiers) {
			copierAsset(chemin + "/" + fichier);
		}
	}

	/** Ecrit ce qui reste du flux dans le fichier, en creant son dossier */
	public static void ecrire(InputStream entree, File fichier) throws IOException {
		// An existing file is overwritten. The input stream is left open so the caller can keep
		// reading it, as ZipInputStream does for its next entry.
		fichier.getParentFile().mkdirs();
		try (OutputStream sortie = new FileOutputStream(fichier)) {
			Fonctions.copier(entree, sortie);
		}
	}

	/** Valeurs des lignes cle=nombre de properties.ini, dans l'ordre : [0] est versionapp */
	public int[] readPropertiesIni() {
		List<Integer> valeurs = new ArrayList<Integer>();
		try (BufferedReader lecteur = new BufferedReader(new FileReader(getPath() + "properties.ini"))) {
			for (String ligne; (ligne = lecteur.readLine()) != null; ) {
				// Limit 2 keeps any later '=' in the value. "versionapp = 3" gives 3, and "a=b=c"
				// gives "b=c", which parses to 0. Lines without '=' are skipped and do not shift
				// the indexes.
				String[] cleValeur = ligne.split("=", 2);
				if (cleValeur.length == 2) valeurs.add(Fonctions.tryParseInt(cleValeur[1].trim(), 0));
			}
		} catch (IOException e) {
			// A missing or unreadable file gives an empty array, so reading [0] needs the content
			// in place first.
			Log.e(TAG, "Lecture de properties.ini : " + e.getMessage());
		}
		int[] retour = new int[valeurs.size()];
		for (int i = 0; i < retour.length; i++) retour[i] = valeurs.get(i);
		return retour;
	}

	/** Efface les fichiers du cache modifies il y a plus de numDays jours (0 : tous) */
	public void clearCache(Context context, int numDays) {
		// numDays 7 puts the limit 604,800,000 ms before now, and 0 puts it at now. DAY_IN_MILLIS
		// is a long, so the product does not overflow int.
		effacer(context.getCacheDir(), System.currentTimeMillis() - numDays * DateUtils.DAY_IN_MILLIS);
	}

	protected void effacer(File dossier, long limite) {
		File[] fichiers = dossier.listFiles();
		if (fichiers == null) return;
		for (File fichier : fichiers) {
			// Children go first, so a folder emptied here can then be deleted. File.delete fails
			// on a folder that still holds files.
			if (fichier.isDirectory()) effacer(fichier, limite);
			if (fichier.lastModified() <= limite) fichier.delete();
		}
	}

	/** Fichier vide ou l'appareil photo ecrira, dans le dossier d'images de l'application ; null s'il ne peut etre cree */
	public File createImageFile(String prefix, String number) {
		try {
			File image = File.createTempFile(prefix + number + "_", ".jpg", context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
			// Stored as a file: URI string, and set only when the file was created.
			mCurrentPhotoPath = image.toURI().toString();
			return image;
		} catch (IOException e) {
			Log.e(TAG, "Creation du fichier photo : " + e.getMessage());
			return null;
		}
	}

	/** Carre central de la photo, en size x size */
	public void traiterPhotoCarre(File photo, File destination, int size) {
		Bitmap image = BitmapFactory.decodeFile(photo.getAbsolutePath());
		// For 800x600 the side is 600, cropped from x=100, y=0, then scaled to size x size.
		int cote = Math.min(image.getWidth(), image.getHeight());
		Bitmap carre = Bitmap.createBitmap(image, (image.getWidth() - cote) / 2, (image.getHeight() - cote) / 2, cote, cote);
		enregistrerPng(Bitmap.createScaledBitmap(carre, size, size, true), destination);
	}

	/** Photo reduite pour que son plus grand cote fasse au plus max, jamais agrandie */
	public void traiterPhotoGrand(File photo, File destination, int max) {
		Bitmap image = BitmapFactory.decodeFile(photo.getAbsolutePath());
		// For 800x600 with max 300 the scale is 0.375, giving 300x225. With max 1000 the scale
		// stays 1.
		float echelle = Math.min(1f, (float) max / Math.max(image.getWidth(), image.getHeight()));
		enregistrerPng(Bitmap.createScaledBitmap(image, Math.round(image.getWidth() * echelle), Math.round(image.getHeight() * echelle), true), destination);
	}

	protected void enregistrerPng(Bitmap image, File destination) {
		destination.getParentFile().mkdirs();
		try (OutputStream sortie = new FileOutputStream(destination)) {
			// PNG is lossless, so the quality value has no effect. A failed write is only logged.
			image.compress(Bitmap.CompressFormat.PNG, 100, sortie);
		} catch (IOException e) {
			Log.e(TAG, "Enregistrement de la photo : " + e.getMessage());
		}
	}
}
