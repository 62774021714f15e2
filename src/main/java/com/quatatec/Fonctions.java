package com.quatatec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Fonctions {
	/** Le nombre que donne le texte, ou la valeur par defaut quand le texte n'en est pas un */
	public static int tryParseInt(String texte, int defaut) {
		try {
			return Integer.parseInt(texte);
		} catch (NumberFormatException e) {
			return defaut;
		}
	}

	/** Copie ce qui reste du flux d'entree dans le flux de sortie */
	public static void copier(InputStream entree, OutputStream sortie) throws IOException {
		byte[] tampon = new byte[8192];
		// read returns -1 at the end and never 0 with a non-empty buffer, so the loop stops only
		// at the end.
		for (int lu; (lu = entree.read(tampon)) > 0; ) {
			sortie.write(tampon, 0, lu);
		}
	}
}
