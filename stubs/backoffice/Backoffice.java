/*
 * Stand-in for the club's backoffice server: a small HTTP server on this machine serving the content folder
 * contenu/ beside it (version, zip, files), previews for the accounts of comptes.txt and opened-push reports.
 * Run from the project's root: java stubs/backoffice/Backoffice.java <port>
 */
package backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Backoffice {
	static final Path DOSSIER = Paths.get("stubs", "backoffice");
	static final Path CONTENU = DOSSIER.resolve("contenu");

	public static void main(String[] args) throws IOException {
		HttpServer serveur = demarrer(Integer.parseInt(args[0]));
		System.out.println("Backoffice stand-in on http://localhost:" + serveur.getAddress().getPort() + "/");
	}

	public static HttpServer demarrer(int port) throws IOException {
		HttpServer serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		serveur.createContext("/index.php/export/version", echange -> {
			repondre(echange, 200, lire(CONTENU.resolve("properties.ini")).getProperty("versionapp").trim().getBytes(StandardCharsets.UTF_8));
		});
		serveur.createContext("/index.php/export/files", echange -> {
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			try (ZipOutputStream sortie = new ZipOutputStream(zip); Stream<Path> fichiers = Files.walk(CONTENU)) {
				for (Path fichier : fichiers.filter(Files::isRegularFile).collect(Collectors.toList())) {
					sortie.putNextEntry(new ZipEntry(CONTENU.relativize(fichier).toString().replace('\\', '/')));
					sortie.write(Files.readAllBytes(fichier));
				}
			}
			repondre(echange, 200, zip.toByteArray());
		});
		serveur.createContext("/index.php/export/preview", echange -> {
			Map<String, String> params = parametres(echange);
			String motDePasse = lire(DOSSIER.resolve("comptes.txt")).getProperty(params.getOrDefault("login", ""));
			String reponse = motDePasse != null && motDePasse.equals(params.get("password"))
					? "url:http://" + echange.getRequestHeaders().getFirst("Host") + "/contenu/web/index.html"
					: "erreur:Identifiant ou mot de passe incorrect";
			repondre(echange, 200, reponse.getBytes(StandardCharsets.UTF_8));
		});
		serveur.createContext("/backoffice.php/push/messageOpened", echange -> {
			Map<String, String> params = parametres(echange);
			System.out.println("messageOpened IdPush=" + params.get("IdPush") + " RegisterId=" + params.get("RegisterId"));
			repondre(echange, 200, "ok".getBytes(StandardCharsets.UTF_8));
		});
		serveur.createContext("/contenu/", echange -> {
			Path fichier = CONTENU.resolve(echange.getRequestURI().getPath().substring("/contenu/".length()));
			if (Files.isRegularFile(fichier)) repondre(echange, 200, Files.readAllBytes(fichier));
			else repondre(echange, 404, new byte[0]);
		});
		serveur.start();
		return serveur;
	}

	static Properties lire(Path fichier) throws IOException {
		Properties proprietes = new Properties();
		try (Reader lecteur = Files.newBufferedReader(fichier)) {
			proprietes.load(lecteur);
		}
		return proprietes;
	}

	static Map<String, String> parametres(HttpExchange echange) {
		Map<String, String> params = new HashMap<>();
		String requete = echange.getRequestURI().getRawQuery();
		if (requete != null) {
			for (String paire : requete.split("&")) {
				String[] cleValeur = paire.split("=", 2);
				params.put(URLDecoder.decode(cleValeur[0], StandardCharsets.UTF_8), cleValeur.length > 1 ? URLDecoder.decode(cleValeur[1], StandardCharsets.UTF_8) : "");
			}
		}
		return params;
	}

	static void repondre(HttpExchange echange, int statut, byte[] corps) throws IOException {
		echange.sendResponseHeaders(statut, corps.length == 0 ? -1 : corps.length);
		try (OutputStream sortie = echange.getResponseBody()) {
			sortie.write(corps);
		}
	}
}
