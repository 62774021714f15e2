/*
 * Drives MainActivity end to end under Robolectric. Each test starts a back-office stub and points
 * the "backoffice" property at it; serveur adds recording servers whose requests land in recu, and
 * tearDown stops them all. demarrer builds the activity, waits for the web page and plays the
 * WebView host by firing page-finished and full progress; links are then fed to
 * shouldOverrideUrlLoading as a tap would. Results are read from the last address loaded, started
 * activities, notifications, received requests and files under getPath().
 */
package com.quatatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import backoffice.Backoffice;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Every server a test starts, so tearDown can free their ports.
	 */
	final List<HttpServer> serveurs = new ArrayList<HttpServer>();
	/**
	 * One entry per request to a serveur server, in arrival order: the URI, a newline, then the
	 * body.
	 */
	final List<String> recu = new ArrayList<String>();
	final Application app = RuntimeEnvironment.getApplication();
	String backoffice;
	ActivityController<MainActivity> controleur;
	MainActivity activite;

	@Before
	public void setUp() throws IOException {
		serveurs.add(Backoffice.demarrer(0));
		// The stub's actual port is read back from its address to build the base URL.
		backoffice = "http://127.0.0.1:" + serveurs.get(0).getAddress().getPort() + "/";
		// AppliClubUpdater reads this property on every request, so a test can redirect it between
		// steps.
		System.setProperty("backoffice", backoffice);
		// Reset so a value left by an earlier case cannot open a page in this one.
		GcmIntentService.ouverture = "";
	}

	@After
	public void tearDown() {
		for (HttpServer serveur : serveurs) serveur.stop(0);
	}

	/** Demarre MainActivity ; l'hote fait sa part : la page chargee signale sa fin */
	void demarrer(Intent intent) {
		// setup takes the activity through create, start and resume, as a launch would.
		controleur = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activite = controleur.get();
		attendre(page("web"));
		// The shadow WebView only records loads, so the test sends the callbacks a real host would
		// once the page is done.
		shadowOf(activite.webView).getWebViewClient().onPageFinished(activite.webView, derniere());
		activite.webView.getWebChromeClient().onProgressChanged(activite.webView, 100);
	}

	/** Attend que la derniere adresse chargee commence par debut, et la rend */
	String attendre(String debut) {
		// At most 300 rounds of 30 ms, about 9 s; on timeout the last address is returned anyway,
		// so the caller's assert shows what was actually loaded.
		for (int i = 0; i < 300 && (derniere() == null || !derniere().startsWith(debut)); i++) {
			try {
				// The sleep gives background threads time to finish; idle then runs what they
				// posted to the main thread.
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		return derniere();
	}

	String derniere() {
		return shadowOf(activite.webView).getLastLoadedUrl();
	}

	String page(String dossier) {
		// Same file: form as the addresses the activity loads from the content folder.
		return "file:///" + activite.appliClubFileManager.getPath() + dossier + "/index.html";
	}

	String lire(String fichier) throws IOException {
		return new String(Files.readAllBytes(Paths.get(fichier)));
	}

	boolean lien(String url) {
		return shadowOf(activite.webView).getWebViewClient().shouldOverrideUrlLoading(activite.webView, url);
	}

	void horsLigne() {
		// A null active network is how every test here makes the activity see no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** Serveur HTTP du test : garde chaque requete (adresse, puis corps) et repond statut et reponse */
	String serveur(final int statut, final String reponse) throws IOException {
		HttpServer serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serveur.createContext("/", echange -> {
			// Recorded before the response is sent, so by the time the activity has its answer the
			// request is already in recu.
			recu.add(echange.getRequestURI() + "\n" + new String(echange.getRequestBody().readAllBytes()));
			// With status 500, HttpURLConnection.getInputStream throws, so RequestTask hands null
			// to its listener; the body is sent all the same.
			echange.sendResponseHeaders(statut, reponse.getBytes().length);
			try (OutputStream sortie = echange.getResponseBody()) {
				sortie.write(reponse.getBytes());
			}
		});
		serveur.start();
		serveurs.add(serveur);
		return "http://127.0.0.1:" + serveur.getAddress().getPort() + "/";
	}

	/** Une autre application de l'appareil, qui repond a l'intent */
	void installer(Intent intent, String paquet) {
		// Makes package-manager queries for this intent find an app, as if it were installed.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = paquet;
		info.activityInfo.name = paquet + ".Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	@Test
	public void offlineStartCopiesContentAndOpensPageOfIntent() throws Exception {
		// Offline before start, so the update check cannot succeed and content comes only from the
		// assets.
		horsLigne();
		demarrer(new Intent(Intent.ACTION_VIEW, Uri.parse("appliclub://page=agenda")));
		assertEquals(page("web"), derniere());
		// Version 1 is the bundled one; the stub serves version 2, as the next test shows.
		assertEquals(1, activite.appliClubFileManager.readPropertiesIni()[0]);
		assertEquals(lire("src/main/assets/web/index.html"), lire(activite.appliClubFileManager.getPath() + "web/index.html"));
		assertEquals("javascript:setPage('agenda')", attendre("javascript:setPage"));
	}

	@Test
	public void onlineStartUpdatesOnlyToAnotherVersion() throws Exception {
		// Online, the stub's version differs from the bundled 1, so its zip replaces the copied
		// files.
		demarrer(null);
		String fichier = activite.appliClubFileManager.getPath() + "web/index.html";
		assertEquals(2, activite.appliClubFileManager.readPropertiesIni()[0]);
		assertEquals(lire("stubs/backoffice/contenu/web/index.html"), lire(fichier));

		// The stored version now matches the server's, so the next start must not download and
		// overwrite this marker.
		Files.write(Paths.get(fichier), "garde".getBytes());
		demarrer(null);
		assertEquals("garde", lire(fichier));

		// Nothing listens on port 1, so the check fails; the start must still end on the web page.
		System.setProperty("backoffice", "http://127.0.0.1:1/");
		demarrer(null);
		assertEquals(page("web"), derniere());
	}

	@Test
	public void keysGoToPageAndGoBackWithoutHistoryFinishes() {
		demarrer(null);
		// Back and Menu are handed to the page as JavaScript calls.
		activite.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("javascript:keyBackSmartphone()", derniere());
		activite.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals("javascript:keyMenu()", derniere());
		((MainActivity.WebAppInterface) shadowOf(activite.webView).getJavascriptInterface("Smartphone")).goBack();
		// goBack through the page's Smartphone bridge, with no WebView history, finishes the
		// activity.
		assertTrue(activite.isFinishing());
	}

	@Test
	public void linksStartOtherApps() {
		demarrer(null);
		// tel: opens as an ACTION_VIEW intent on the same address.
		lien("tel:0102030405");
		Intent intent = shadowOf(activite).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " tel:0102030405", intent.getAction() + " " + intent.getDataString());
		// false means the WebView handles sms: itself.
		assertFalse(lien("sms:1"));
		lien("geo:0,0?q=Paris");
		// A geo: query becomes a maps address carrying the same q parameter.
		assertEquals("http://maps.google.com/maps?q=Paris", shadowOf(activite).getNextStartedActivity().getDataString());
		// The web: prefix is stripped and the rest opened in another app.
		lien("web:http://club.example/");
		assertEquals("http://club.example/", shadowOf(activite).getNextStartedActivity().getDataString());
		lien("video://club.example/match.mp4");
		VideoActivity video = Robolectric.buildActivity(VideoActivity.class, shadowOf(activite).getNextStartedActivity()).setup().get();
		ShadowVideoView lecteur = shadowOf((VideoView) video.findViewById(R.id.videoView));
		assertEquals("http://club.example/match.mp4", lecteur.getVideoURIString());
		assertEquals(ShadowVideoView.START, lecteur.getCurrentVideoState());
		lien("partage://club.example/match");
		intent = shadowOf(activite).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND + " http://club.example/match", intent.getAction() + " " + intent.getStringExtra(Intent.EXTRA_TEXT));
		// begintime holds year, month, day, hour and minute separated by encoded spaces; it comes
		// back as milliseconds in the default zone, checked by formatting.
		lien("calendrier://title=Match%20du%20club&begintime=2014%2006%2010%2012%2030");
		intent = shadowOf(activite).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT + " " + CalendarContract.Events.CONTENT_URI + " Match du club", intent.getAction() + " " + intent.getData() + " " + intent.getStringExtra(CalendarContract.Events.TITLE));
		assertEquals("2014-06-10 12:30", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))));
	}

	@Test
	public void preferencesKeepValuesButNotTheRegistration() {
		demarrer(null);
		lien("preference://nom?Ana");
		lien("preference://nom");
		assertEquals("javascript:retourPreference('nom','Ana')", derniere());
		String id = activite.gcm.getRegistrationId();
		assertFalse(id.isEmpty());
		// Writing registration_id has no effect on reads: the id kept by GcmRegister is still
		// returned.
		lien("preference://registration_id?autre");
		lien("preference://registration_id");
		assertEquals("javascript:retourPreference('registration_id','" + id + "')", derniere());
	}

	@Test
	public void codeScannerAnswersItsResult() {
		installer(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), "com.google.zxing.client.android");
		demarrer(null);
		lien("codescanner://maillot");
		Intent scan = shadowOf(activite).getNextStartedActivityForResult().intent;
		// The scanner's answer comes back with the link's name, then the format, then the code.
		shadowOf(activite).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "3017620422003").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
		assertEquals("javascript:retourCodeBarre('maillot','EAN_13','3017620422003')", attendre("javascript:retourCodeBarre"));
	}

	@Test
	public void linkAskingInternetWhileOfflineWarnsOnceLoaded() {
		horsLigne();
		demarrer(null);
		// An internet-flagged link is refused while offline; the warning only appears once
		// progress reaches 100.
		assertFalse(lien("http://club.example/agenda.html?internet"));
		activite.webView.getWebChromeClient().onProgressChanged(activite.webView, 100);
		assertEquals("javascript:messagePasInternet()", attendre("javascript:message"));
	}

	/** Le fournisseur de medias de l'appareil : le scan d'un fichier donne son adresse, que l'appareil photo recoit */
	public static class Medias extends ContentProvider {
		/**
		 * Answers any call with a file: Uri for the path given as argument, placed in
		 * EXTRA_STREAM.
		 */
		@Override
		public Bundle call(String methode, String argument, Bundle extras) {
			Bundle reponse = new Bundle();
			reponse.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(argument)));
			return reponse;
		}

		/**
		 * The other operations are inert; only call is reached here.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String ordre) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues valeurs) { return null; }
		@Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
		@Override public int update(Uri uri, ContentValues valeurs, String selection, String[] arguments) { return 0; }
	}

	@Test
	public void photosAreResizedIntoImages() throws Exception {
		demarrer(null);
		lien("photo://carre");
		// With no camera app, the link only yields a warning.
		assertEquals("javascript:messagePasDAppareilPhoto()", derniere());

		installer(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.appareil");
		ProviderInfo medias = new ProviderInfo();
		medias.authority = MediaStore.AUTHORITY;
		// Registered under the media store authority, so calls to it reach Medias.
		Robolectric.buildContentProvider(Medias.class).create(medias);
		// Each case: link argument, expected saved name, expected size. From an 800x600 shot,
		// carre gives a 400x400 square; 300 scales both sides by 300/800 = 0.375, giving 300x225.
		// Names are numbered in order.
		String[][] cas = {{"carre", "photo_1.png", "400x400"}, {"300", "photo_2.png", "300x225"}};
		for (String[] photo : cas) {
			lien("photo://" + photo[0]);
			Intent demande = shadowOf(activite).getNextStartedActivityForResult().intent;
			// Plays the camera: writes an 800x600 PNG to the path the activity asked for in
			// EXTRA_OUTPUT.
			ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", new File(((Uri) demande.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
			shadowOf(activite).receiveResult(demande, Activity.RESULT_OK, null);
			assertEquals("javascript:retourPhoto('" + photo[1] + "')", attendre("javascript:retourPhoto"));
			BufferedImage image = ImageIO.read(new File(activite.appliClubFileManager.getPath() + "images/" + photo[1]));
			assertEquals(photo[2], image.getWidth() + "x" + image.getHeight());
		}
	}

	@Test
	public void formIsPostedWithRegistrationId() throws Exception {
		demarrer(null);
		// The form data is JSON, URL-encoded into the link.
		String donnees = "form?donnees=" + URLEncoder.encode("{\n  \"nom\": \"Ana\"\n}", "UTF-8");
		lien("form:" + serveur(200, "Merci \"Ana\"") + donnees);
		// A 1- prefix marks success; double quotes in the answer become two single quotes so the
		// text fits in the JavaScript call.
		assertEquals("javascript:retourForm(\"1-Merci ''Ana''\")", attendre("javascript:retourForm"));
		// registration_id is appended as a last JSON field before posting.
		assertEquals("/form\ndonnees={\n  \"nom\": \"Ana\",\n  \"registration_id\": \"" + activite.gcm.getRegistrationId() + "\"\n}", URLDecoder.decode(recu.get(0), "UTF-8"));

		lien("form:" + serveur(500, "panne") + donnees);
		// A 500 answer gives a 0- prefix and a fixed message.
		assertEquals("javascript:retourForm(\"0-Une erreur est survenue lors de l'envoi du formulaire\")", attendre("javascript:retourForm(\"0"));
	}

	@Test
	public void requestAnswersWithItsIdAndCarriesTheRegistration() throws Exception {
		demarrer(null);
		String adresse = serveur(200, "bonjour l'ami");
		// The link is "requete" followed by the full address; its id parameter is returned with
		// the answer.
		lien("requete" + adresse + "agenda?id=x");
		// Spaces come back as %20 and single quotes as double quotes, so the text fits the quoted
		// JavaScript argument.
		assertEquals("javascript:retourRequeteHttp('x','bonjour%20l\"ami')", attendre("javascript:retourRequeteHttp"));
		// A GET: registration_id is added to the query and the body after the newline is empty.
		assertEquals("/agenda?id=x&registration_id=" + activite.gcm.getRegistrationId() + "\n", recu.get(0));

		lien("requete" + serveur(500, "panne") + "agenda?id=x");
		assertEquals("javascript:messageRequeteServeurErrorOrResponseNull()", attendre("javascript:message"));

		horsLigne();
		lien("requete" + adresse + "agenda?id=x");
		// Offline, the warning is loaded at once with no request, so no waiting is needed.
		assertEquals("javascript:messagePasInternetApresRequete()", derniere());
	}

	@Test
	public void imageIsUploaded() throws Exception {
		demarrer(null);
		new File(activite.appliClubFileManager.getPath() + "images").mkdirs();
		// The uploaded file must already be under images/ of the content folder.
		Files.write(Paths.get(activite.appliClubFileManager.getPath(), "images", "photo_1.png"), "octets de la photo".getBytes());
		lien("envoiimage" + serveur(200, "recue") + "envoi?name=photo_1.png");
		assertEquals("javascript:retourEnvoiImage('recue')", attendre("javascript:retourEnvoiImage"));
		assertTrue(recu.get(0).contains("filename=\"photo_1.png\""));
		// Multipart layout: a blank line after the part headers, the file bytes, then CRLF and the
		// closing boundary.
		assertTrue(recu.get(0).contains("\r\n\r\noctets de la photo\r\n--"));
	}

	@Test
	public void previewChecksTheAccount() throws Exception {
		demarrer(null);
		lien("preview://prev?login=club&password=secret");
		// Good credentials load a preview of the stub's content page; a wrong password or an
		// unexpected server answer each give their own message.
		assertEquals("javascript:preview('" + backoffice + "contenu/web/index.html')", attendre("javascript:preview"));
		lien("preview://prev?login=club&password=faux");
		assertEquals("javascript:messagePreviewIdentifiantsIncorrects('Identifiant ou mot de passe incorrect')", attendre("javascript:messagePreview"));
		System.setProperty("backoffice", serveur(200, "maintenance"));
		lien("preview://prev?login=club&password=secret");
		assertEquals("javascript:messagePreviewErreurReponseServeur()", attendre("javascript:messagePreviewErreur"));
	}

	/** Un push, envoye comme le fait le service de push, seul a detenir la permission SEND */
	void push(String versionapp) {
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.quatatec")
				.putExtra("message", "Match samedi").putExtra("module", "agenda").putExtra("idpush", "42").putExtra("versionapp", versionapp));
		// Runs the receiver, which starts GcmIntentService; the test then builds and runs that
		// service from the started intent.
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildIntentService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
	}

	/** Touche Afficher et passe les taches du fil principal une a une jusqu'au chargement qu'elle fait, pas au-dela */
	void afficher() {
		String avant = derniere();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// One task at a time, at most 50, so the test stops at the first load the tap causes
		// before later ones replace it.
		for (int i = 0; i < 50 && avant.equals(derniere()); i++) shadowOf(Looper.getMainLooper()).runOneTask();
	}

	@Test
	public void pushInFrontShowsDialogOpeningItsPage() {
		demarrer(null);
		// Same version as the stub, so the dialog opens the page directly.
		push("2");
		afficher();
		assertEquals("javascript:setPage('agenda')", derniere());
	}

	@Test
	public void pushForAnotherVersionUpdatesBeforeOpeningItsPage() {
		// An unreachable back office at start leaves the content at version 1, so a push for
		// version 2 has to update first.
		System.setProperty("backoffice", "http://127.0.0.1:1/");
		demarrer(null);
		System.setProperty("backoffice", backoffice);
		push("2");
		afficher();
		// The splash page shows during the update, then the web page at version 2, then setPage
		// once loaded.
		assertEquals(page("splash"), derniere());
		attendre(page("web"));
		assertEquals(2, activite.appliClubFileManager.readPropertiesIni()[0]);
		activite.webView.getWebChromeClient().onProgressChanged(activite.webView, 100);
		assertEquals("javascript:setPage('agenda')", attendre("javascript:setPage"));
	}

	@Test
	public void pushInBackgroundNotifiesAndItsTapReportsOpened() throws Exception {
		demarrer(null);
		// The activity's report of the opened push will reach this recording server.
		System.setProperty("backoffice", serveur(200, "ok"));
		// Paused, the activity is not active, so the push becomes a notification.
		controleur.pause();
		push("2");
		// Replays the notification's saved intent into the activity, as a tap would.
		controleur.newIntent(shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0).contentIntent).getSavedIntent());
		assertEquals("javascript:setPage('agenda')", derniere());
		// The report is sent in the background; waits up to about 3 s for it.
		for (int i = 0; i < 100 && recu.isEmpty(); i++) Thread.sleep(30);
		// The report carries the push id and the registration id.
		assertEquals("/backoffice.php/push/messageOpened?IdPush=42&RegisterId=" + activite.gcm.getRegistrationId() + "\n", recu.get(0));
	}
}
