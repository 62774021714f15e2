/*
 * Checks and fetches back-office content through RequestTask, so each answer reaches its callback
 * on the UI thread. The version check compares the remote number with the first value of
 * properties.ini; the download unzips into getPath(), replacing files of the same path.
 */
package com.quatatec;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Mise a jour du contenu depuis le backoffice (adresse de base : propriete systeme "backoffice")
 */
public class AppliClubUpdater {
	protected static final String TAG = "appliclub_updater";

	public interface RetourCheckMaj {
		void fin(boolean majDispo, boolean erreur);
	}

	public interface RetourDownloadMaj {
		void fin();
	}

	protected AppliClubFileManager appliClubFileManager;

	public AppliClubUpdater(Context context, AppliClubFileManager appliClubFileManager) {
		this.appliClubFileManager = appliClubFileManager;
	}

	/** Compare la version du contenu du backoffice a celle de properties.ini */
	public void checkMajFiles(final RetourCheckMaj retour) {
		new RequestTask(System.getProperty("backoffice", "https://backoffice.example/") + "index.php/export/version", new RequestTask.ResponseListener() {
			@Override
			public void onReceive(String inputLine, byte[] data) {
				int version = Fonctions.tryParseInt(inputLine.trim(), -1);
				// Any different version counts as an update, older ones too; a failed or
				// non-numeric body gives -1, which is also flagged as an error. Body "2" against a
				// stored 1 gives fin(true, false).
				retour.fin(version != appliClubFileManager.readPropertiesIni()[0], version == -1);
			}
		}, true);
	}

	/** Telecharge le zip du contenu et le decompresse sur getPath() */
	public void downloadFiles(final RetourDownloadMaj retour) {
		new RequestTask(System.getProperty("backoffice", "https://backoffice.example/") + "index.php/export/files", new RequestTask.ResponseListener() {
			@Override
			public void onReceive(String inputLine, byte[] data) {
				if (data != null) {
					try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
						for (ZipEntry entree; (entree = zip.getNextEntry()) != null; ) {
							// Directory entries are skipped because ecrire creates parent folders
							// itself; it reads the zip stream only to the end of the current
							// entry.
							if (!entree.isDirectory()) AppliClubFileManager.ecrire(zip, new File(appliClubFileManager.getPath() + entree.getName()));
						}
					} catch (IOException e) {
						Log.e(TAG, "Decompression du contenu : " + e.getMessage());
					}
				}
				// Called even when nothing came back or unzipping failed.
				retour.fin();
			}
		}, false);
	}
}
