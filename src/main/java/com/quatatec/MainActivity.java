/*
 * Hosts a WebView that runs a local HTML application and gives it access to native features such
 * as the phone, calendar, camera, barcode scanner, preferences and HTTP requests. onCreate shows a
 * splash page and waits for the file manager's callback. When online it runs checkMaj, which loads
 * web/index.html once the update check or download ends; when offline it loads that page at once.
 * The page asks for native actions by navigating to custom-scheme links, which MyWebViewClient
 * intercepts, and results go back by loading "javascript:" URLs that call page functions. Push
 * openings arrive through intent extras and the static GcmIntentService.ouverture, and flags such
 * as webViewStarted, estCree and aChargeNotif decide when the page is ready to receive them.
 */
package com.quatatec;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class MainActivity extends Activity {
	/**
	 * Main activity
	 * 
	 */
	protected static final String TAG = "appliclub_mainactivity";
	/**
	 * Set to the latest created instance in onCreate; the code scanner branch passes it to
	 * IntentIntegrator as the Activity that receives the scan result.
	 */
	public static MainActivity self = null;

	/**
	 * Every call into the page's JavaScript goes through this view's loadUrl with a "javascript:"
	 * URL.
	 */
	protected WebView webView; //webview
	/**
	 * Supplies the registration id that is appended to outgoing form, request and image uploads,
	 * and is resumed with the activity.
	 */
	protected GcmRegister gcm;
	//gestion de page web
	protected boolean changementDePage;
	/**
	 * Becomes true only when web/index.html has been requested; until then the back and menu keys
	 * and the progress-triggered JavaScript calls are skipped, so they never reach the splash
	 * page.
	 */
	protected boolean webViewStarted;

	//gestion de photos
	private static final int CAMERA_PIC_REQUEST = 25;
	protected String photoType = "";
	/**
	 * Combined with nbPhoto to name both the capture file and the processed copy under images/.
	 */
	private static final String photoDebut = "photo_"; // Name of the photos (ex : photo_1.png)
	/**
	 * Raised only after a successful capture, so each photo gets a new name (photo_1.png, then
	 * photo_2.png); a cancelled capture reuses the same number.
	 */
	protected int nbPhoto = 1; // Number of the photos

	//gestion de fichiers
	protected AppliClubFileManager appliClubFileManager;
	/**
	 * Created anew on each checkMaj call.
	 */
	protected AppliClubUpdater appliClubUpdater;

	//gestion erreurs
	protected boolean erreurDansLesEtapes;
	protected boolean lastKeyEvent = false;
	/**
	 * Set by onPageFinished and never cleared; onNewIntent opens a pushed page only after a first
	 * page has finished loading.
	 */
	protected boolean estCree = false;

	//MAJ
	protected boolean aEteMisAJour = false;

	//Switch en ON / OFF
	public boolean active;

	//Formulaire
	protected boolean envoiDeFormEnCours = false;
	
	//Notification
	protected boolean aChargeNotif = false;
	
	//Internet
	protected boolean afficherMessageJSPasInternet = false;

	//Code barre - Retour JS : Identifiant
	protected String codeBarreIdRetourJS = "";
	
	/**
	 * Configures the WebView, starts the file move and the update sequence, and reports a push
	 * opening if the activity was launched from one.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		changementDePage = false;
		webViewStarted = false;

		//Demmarage de l'activite
		setContentView(R.layout.mainactivity);

		//Initialisation de la gestion de fichiers
        appliClubFileManager = new AppliClubFileManager(getApplicationContext());
		
		webView = (WebView) findViewById(R.id.webView);

		// webview javascript on
		webView.getSettings().setJavaScriptEnabled(true); // javascript
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// The page is local files that an update can replace, so caching is turned off and cleared
		// to make the WebView read the newest copies.
		webView.getSettings().setAppCacheEnabled(false);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		clearCache();

		// At each complete load after start-up, queues up to three delayed calls: the page waiting
		// from a push, the deep link in the launch intent's data, and the no-internet message
		// requested by shouldOverrideUrlLoading.
		WebChromeClient webChromeClient = new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int progress) {
				if (progress == 100 && webViewStarted == true){
					// Cleared right after queueing so a later reload does not open the same page
					// again.
					if (GcmIntentService.ouverture.length() > 0) {
						decalerLancementFonctionWebView("javascript:setPage('"+chaineJavascript(GcmIntentService.ouverture)+"')");
						GcmIntentService.ouverture = "";
					}
					// Runs once per start-up because of aChargeNotif. The text after the first "="
					// and before any second one is used: data "x?page=agenda" gives
					// setPage('agenda').
					if(aChargeNotif == false && getIntent()!= null && getIntent().getDataString() != null && getIntent().getDataString().length() > 5 && getIntent().getDataString().contains("=")) {
						String arr[] = getIntent().getDataString().split("=");
						decalerLancementFonctionWebView("javascript:setPage('"+chaineJavascript(arr[1])+"')");
						aChargeNotif = true;
					}

					if(afficherMessageJSPasInternet){
						decalerLancementFonctionWebView("javascript:messagePasInternet()");
						afficherMessageJSPasInternet = false;
					}
				}
			}
		};
		webChromeClient.onShowCustomView(webView, new WebChromeClient.CustomViewCallback() {
			@Override
			public void onCustomViewHidden() {}
		});
		webView.setWebChromeClient(webChromeClient);
		webView.setWebViewClient(new MyWebViewClient());
		// Exposed to the page as the global object "Smartphone".
		webView.addJavascriptInterface(new WebAppInterface(this), "Smartphone");

		erreurDansLesEtapes = false;
        // The bundled splash is used only before the move has been done; once done, every later
        // splash load uses the file manager's path.
        if(appliClubFileManager.deplacementEffectue() == false)webView.loadUrl("file:///android_asset/splash/index.html");
        //deplacement des fichiers nécessaires
        appliClubFileManager.deplacerSiNecessaire(new AppliClubFileManager.DeplacerSiNecessaireInterface() {
			@Override
			public void debutDeplacement() {}

			@Override
			public void fin(boolean erreur) {
				erreurDansLesEtapes |= erreur;
				// Online: the splash stays visible while checkMaj decides whether to download, and
				// checkMaj loads the app. Offline: the update check is skipped and the existing
				// files are shown at once.
				if(isInternetAvailable()) {
					webView.loadUrl("file:///"+ appliClubFileManager.getPath() +"splash/index.html");
					checkMaj();
				} else {
					clearCache();
					webView.loadUrl("file:///"+ appliClubFileManager.getPath() +"web/index.html");
					webViewStarted = true;
				}
			}
		});

		// Active debug WebView via Chrome
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Remote content debugging is turned on only for builds flagged as debuggable.
			if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}

		// Demmarage de la partie GCM
		gcm = new GcmRegister(getApplicationContext());

		//On regarde s'il y a un push qui indique l'ouverture d'un message
		if(getIntent() != null && getIntent().getStringExtra("intentextraidpush") != null) {
			String idPush = getIntent().getStringExtra("intentextraidpush");
			// The extra is blanked after reporting, so a later read of the same intent fails the
			// length check and does not report the opening twice.
			if (idPush.length() > 0) {
				sendRequestPushOpened(idPush);
				getIntent().putExtra("intentextraidpush", "");
			}
		}
	}

	/**
	 * Every path ends by loading web/index.html and setting webViewStarted and aEteMisAJour,
	 * either after a download or at once, so the form branch is unlocked even when the check
	 * failed.
	 */
	protected void checkMaj() {
		//Initialisation des mises à jour
		appliClubUpdater = new AppliClubUpdater(getApplicationContext(), appliClubFileManager);
		appliClubUpdater.checkMajFiles(new AppliClubUpdater.RetourCheckMaj(){
			@Override
			public void fin(boolean majDispo, boolean erreur) {
				erreurDansLesEtapes |= erreur;
				// A check error falls to the else branch, so the app still starts on the files
				// already present.
				if(majDispo == true && erreur == false) {
					appliClubUpdater.downloadFiles(new AppliClubUpdater.RetourDownloadMaj() {
						@Override
						public void fin() {
							clearCache();
							webView.loadUrl("file:///"+ appliClubFileManager.getPath() +"web/index.html");
							webViewStarted = true;
							aEteMisAJour = true;
						}
					});
				} else {
					aEteMisAJour = true;
					clearCache();
					webView.loadUrl("file:///"+ appliClubFileManager.getPath() +"web/index.html");
					webViewStarted = true;
				}
			}
		});
	}
	
	/**
	 * Handles only intents that carry the push category. The opening is reported first. If the
	 * page is ready and a page is waiting, it is opened at once unless the pushed version differs;
	 * in that case needToUpdateFilesBeforeStartingJS keeps it pending until the reload ends.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.hasCategory("GCMINTENTSERVICE_INTENT_CATEGORY")) {
			if(intent.getStringExtra("intentextraidpush") != null && intent.getStringExtra("intentextraidpush").length() > 0) {
				sendRequestPushOpened(intent.getStringExtra("intentextraidpush"));
				intent.putExtra("intentextraidpush", "");
			}
			if(webViewStarted && estCree && GcmIntentService.ouverture.length() > 0) {
				String versionAppPush = intent.getStringExtra("intentextraversionapp");
				// A missing version becomes "0" and is compared with the local version like any
				// other value.
				if(versionAppPush == null || versionAppPush.length() <= 0) versionAppPush = "0";
				if(needToUpdateFilesBeforeStartingJS(versionAppPush, GcmIntentService.ouverture) == false) {
					webView.loadUrl("javascript:setPage('" + chaineJavascript(GcmIntentService.ouverture) + "')");
					GcmIntentService.ouverture = "";
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Before start-up both keys get the default handling, so back closes the activity while
		// the splash is showing.
		if(webViewStarted == true){
			if ((keyCode == KeyEvent.KEYCODE_BACK)) {
				lastKeyEvent = true;
				// The page decides what back does; it can call Smartphone.goBack to go back in
				// history or close the activity.
				webView.loadUrl("javascript:keyBackSmartphone()");
				return true;
			}else if ((keyCode == KeyEvent.KEYCODE_MENU)) {
				webView.loadUrl("javascript:keyMenu()");
				return true;
			}
		}
			return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		webView.onPause();
		// Tells the rest of the program whether the activity is in the foreground.
		active = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		webView.onResume();
		gcm.onResume();
		active = true;
	}

	//Retour de l'appel intent de la caméra
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Request code CAMERA_PIC_REQUEST marks a camera result; any other code is treated as a
        // possible barcode scan.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAMERA_PIC_REQUEST) {
            if (resultCode == RESULT_OK) {
                //Read File
                File image = new File(URI.create(appliClubFileManager.mCurrentPhotoPath));
                File destination = new File(appliClubFileManager.getPath() + "images/" + photoDebut + nbPhoto +".png");
				//Redimensionnement
				if (photoType.equals("carre")) {
					appliClubFileManager.traiterPhotoCarre(image, destination, 400);
				} else {
					appliClubFileManager.traiterPhotoGrand(image, destination, Fonctions.tryParseInt(photoType, 1024));
				}
                // The page receives only the file name, for example photo_3.png.
                webView.loadUrl("javascript:retourPhoto('" + photoDebut + nbPhoto + ".png')");
                nbPhoto++;
            }
        } else {
			// Returns null when the result does not come from the scanner, and that case is
			// ignored.
			final IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
			if (scanResult != null && scanResult.getContents() != null && scanResult.getContents().length() > 0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						/*scanFormat
						scanContent
						scanID (pour callback JS) : codeBarreIdRetourJS */
						String encode = Uri.encode(scanResult.getContents()).replace('\'', '"');
						//appel javascript code barre
						webView.loadUrl("javascript:retourCodeBarre('"+ codeBarreIdRetourJS+"','"+ scanResult.getFormatName()+"','"+ encode +"')");
					}
				});
			}
        }
    }

    //PUSH
    public void AfficherDialogNotification(final String msg, final String module, final String idpush, final String versionapp){
		// The dialog is built on the UI thread, so this method can be called from any thread. The
		// "Afficher" button is added only when a module is given, and it opens that module unless
		// the pushed version differs from the local one.
		runOnUiThread(new Runnable() {
			@Override public void run() {
				AlertDialog.Builder monDialogue = new AlertDialog.Builder(webView.getContext());
				monDialogue.setTitle("Notification");
				monDialogue.setMessage(msg);
				if(module != null && module.length() > 0) {
					monDialogue.setPositiveButton("Afficher", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if(needToUpdateFilesBeforeStartingJS(versionapp, module) == false) webView.loadUrl("javascript:setPage('" + chaineJavascript(module) + "')");
						}
					});
				}
				monDialogue.setCancelable(true);
				monDialogue.setNegativeButton("Ok", null);
				AlertDialog alert = monDialogue.create();
				alert.show();
			}
		});
		// Sends the idpush argument, but only when the static GcmIntentService.idPush is
		// non-empty; that static is then cleared so the opening is reported once.
		if(GcmIntentService.idPush.length() > 0) {
			sendRequestPushOpened(idpush);
			GcmIntentService.idPush = "";
		}
    }

    /**
     * Returns false when no version is given or it matches the first value of readPropertiesIni.
     * On a mismatch (push "12", local 11) it shows the splash, stores the module as the page to
     * open later, resets the start-up flags and reruns checkMaj, then returns true so the caller
     * does not navigate. A non-numeric version throws NumberFormatException.
     */
    protected boolean needToUpdateFilesBeforeStartingJS(String versionAppPush, String module) {
		boolean needToUpdate = false;
		if(versionAppPush != null && versionAppPush.length() > 0) {
			int versionAppVoulu = Integer.parseInt(versionAppPush);
			int versionAppLocal = appliClubFileManager.readPropertiesIni()[0];
			if(versionAppVoulu != versionAppLocal) {
				webView.loadUrl("file:///"+ appliClubFileManager.getPath() +"splash/index.html");
				// Clears the history so goBack cannot return to the old app pages from before the
				// update.
				webView.clearHistory();
				GcmIntentService.ouverture = module;
				webViewStarted = false;
				aChargeNotif = false; //pour ne charger qu'au premier load le fichier dans l'url.
				aEteMisAJour = false;
				checkMaj();
				needToUpdate = true;
			}
		}
		return needToUpdate;
	}

    public boolean isInternetAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// A null result means no active network, and it counts as offline.
		return (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected());
	}
    
    //Indiquer l'ouverture de la notification
    protected void sendRequestPushOpened(String idPush) {
		// The base URL comes from the "backoffice" system property, with a fallback. The response
		// is ignored, so reporting the opening is fire-and-forget.
		String tmp = System.getProperty("backoffice", "https://backoffice.example/") + "backoffice.php/push/messageOpened?IdPush="+idPush;
		tmp = tmp + "&RegisterId="+gcm.getRegistrationId();
		new Requetehttp(tmp, new Requetehttp.HttpResponseListener() {
			@Override
			public void onReceive(String id, String response) {
			}
		});
    }

	//Conversion d'une valeur en contenu de chaine JAVASCRIPT entre apostrophes
	private static String chaineJavascript(String valeur) {
		String texte = Uri.decode(valeur);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < texte.length(); i++) {
			char c = texte.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.' || c == '/') {
				sb.append(c);
			} else {
				// OR-ing with 0x10000 always gives five hex digits, and dropping the first one
				// leaves four zero-padded digits: a space (0x20) gives 10020, then 0020.
				sb.append("\\u").append(Integer.toHexString(c | 0x10000).substring(1));
			}
		}
		return sb.toString();
	}

	//Retard de 500 ms avant le lancement d'une fonction JAVASCRIPT
	protected void decalerLancementFonctionWebView(final String url) {
		// The sleep runs on a background thread and loadUrl runs in onPostExecute on the UI
		// thread, so the 500 ms wait never blocks the interface.
		AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... url) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return url[0];
			}

			@Override
			protected void onPostExecute(String result) {
				webView.loadUrl(result);
			}
		};
		task.execute(url);
	}
	//Recuperation des parametres de l'url
	protected HashMap<String, String> getUrlParam(String url){
		// Only the part between the first and second "?" is read. Values are not decoded, a key
		// with no "=" maps to "", and a repeated key keeps its last value: "a?b=1&c&b=2" gives
		// {b=2, c=}.
		HashMap<String, String> retour = new HashMap<String, String>();
		String ArrUrl[] = url.split("\\?");
		if(ArrUrl.length >= 2){
			String ArrParams[] = ArrUrl[1].split("&");
			for(int i = 0; i < ArrParams.length; i++){
				String ArrCle[] = ArrParams[i].split("=");
				if(ArrCle.length >= 2){
					retour.put(ArrCle[0], ArrCle[1]);
				} else {
					retour.put(ArrCle[0], "");
				}
			}
		}
		return retour;
	}

	/**
	 * Clear cache
	 * Via webview entier, puis via le gestionnaire de fichiers
	 */
	protected void clearCache() {
		webView.clearCache(true);
		// The file manager clears its cache with the application context and 0 as arguments.
		appliClubFileManager.clearCache(getApplicationContext(), 0);
	}

	public class WebAppInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		WebAppInterface(Context c) {
			mContext = c;
		}

		/** Retour en arriere dans l'historique, ou fermeture de l'activite */
		@JavascriptInterface
		public void goBack() {
			// With more than two history entries and a page change since the last goBack, it jumps
			// near the start of the history: with 5 entries and the current one last, -(5-3) lands
			// on index 2 when entry 1 is a splash page, otherwise -(5-2) lands on index 1. In any
			// other case the activity closes.
			WebBackForwardList wbf_list = webView.copyBackForwardList();
			if(wbf_list.getSize() > 2 && changementDePage == true){
				if(wbf_list.getItemAtIndex(1).getUrl().contains("/splash/")==true){
					webView.goBackOrForward(-(wbf_list.getSize()-3));
					changementDePage = false;
				}else{
					webView.goBackOrForward(-(wbf_list.getSize()-2));
					changementDePage = false;
				}
			}else {
				finish();
			}
		}
	}

	/**
	 * Function de navigation interne
	 */
	private class MyWebViewClient extends WebViewClient {
		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Set on every intercepted navigation, including links handled natively; goBack uses
			// it to decide between going back and closing.
			changementDePage = true;

			HashMap<String, String> mapParams = getUrlParam(url);
			// A link carrying an "internet" parameter while offline makes the progress callback
			// call messagePasInternet at the next complete load.
			if(mapParams.containsKey("internet")){
				if(isInternetAvailable() == false){
					afficherMessageJSPasInternet = true;
				}
			}

			// Each recognised prefix is handled natively and returns true so the WebView does not
			// load it; other URLs return false and load normally.
			if (url.startsWith("tel:") || url.startsWith("mailto:")) {
				//Lancement téléphone mail
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				return true;
			} else if (url.startsWith("geo:")){
				// The rest of a geo link is appended to a Google Maps web URL and opened with
				// ACTION_VIEW.
				String code = "http://maps.google.com/maps?"+url.substring(8);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(code));
				startActivity(intent);
				return true;
			} else if (url.startsWith("web:")) {// Ouverture de navigateur web
				String newurl = url.substring(4);
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newurl));
					startActivity(intent);
				} catch (Exception e) {
					// A failure to start a browser is only logged; the link is still reported as
					// handled.
					Log.e(TAG, "webView erreur :" + newurl);
				}
				return true;
			} else if(url.startsWith("video:")){// Ouverture video
				Intent intent = new Intent(MainActivity.this, VideoActivity.class);
				intent.putExtra("urldelavideo", "http://"+url.substring(8));
				startActivity(intent);
				return true;
			} else if (url.startsWith("form:")) {//Ouverture formulaire
				// A form is sent only after the update step has ended, while online, and when no
				// other form is in flight; the in-flight flag is reset both when a reply arrives
				// and when an exception is thrown, for example by a missing "?".
				String newurl = url.substring(5);
				try {
					if (aEteMisAJour == true) {
						if (isInternetAvailable()) {
							if (envoiDeFormEnCours == false) {
								envoiDeFormEnCours = true;
								String[] tmp = newurl.split("\\?");
								String params = tmp[1];
								// The parameters are a percent-encoded JSON object. Its encoded
								// closing newline and brace (%0A%7D) are replaced with an encoded
								// comma, a "registration_id" entry and a new closing, which adds
								// the id as the last field.
								params = params.replace("%0A%7D", "%2C%0A%20%20%22registration_id%22%3A%20%22" + gcm.getRegistrationId() + "%22%0A%7D");
								String urlEnvoi = newurl.split("\\?")[0];
								new RequestTask(urlEnvoi, params, new RequestTask.ResponseListener() {
									@Override
									public void onReceive(String inputLine, byte[] rien) {
										// The page gets "0-" and an error text for an empty reply,
										// or "1-" and the reply. Double quotes become two
										// apostrophes so the double-quoted JavaScript argument
										// stays intact.
										String message = inputLine;
										if (inputLine == null || inputLine.length() == 0) {
											message = "Une erreur est survenue lors de l'envoi du formulaire";
											message = message.replace("\"", "''");
											webView.loadUrl("javascript:retourForm(\"0-" + message + "\")");
										} else {
											message = message.replace("\"", "''");
											webView.loadUrl("javascript:retourForm(\"1-" + message + "\")");
										}
										envoiDeFormEnCours = false;
									}
								}, true);
							}
						} else {
							webView.loadUrl("javascript:messagePasInternetApresForm()");
						}
					} else {
						webView.loadUrl("javascript:messageApplicationNonCheckMaj()");
					}
				} catch (Exception e) {
					Log.e(TAG, "webView erreur :" + newurl);
					envoiDeFormEnCours = false;
				}
				return true;
			} else if (url.startsWith("requete")) {// Requête http
				if (isInternetAvailable()) {
					// Drops the 7-character "requete" prefix and appends registration_id with "&"
					// or "?", depending on whether a query is already present.
					String reportUrl = url.substring(7);
					if(reportUrl.contains("?")){
						reportUrl +="&registration_id="+gcm.getRegistrationId();
					} else {
						reportUrl +="?registration_id="+gcm.getRegistrationId();
					}
					new Requetehttp(reportUrl, new Requetehttp.HttpResponseListener() {
						@Override
						public void onReceive(String id, String response) {
							if (response == null || response.length() == 0) {
								webView.loadUrl("javascript:messageRequeteServeurErrorOrResponseNull()");
							} else {
								String encode = Uri.encode(response);
								encode = encode.replace('\'', '"');
								// The id given by Requetehttp lets the page match the reply to its
								// request.
								webView.loadUrl("javascript:retourRequeteHttp('" + id + "','" + encode + "')");
							}
						}
					});
				} else {
					webView.loadUrl("javascript:messagePasInternetApresRequete()");
				}
				return true;
			} else if (url.startsWith("preference://")) {
				String param = url.substring(13);
				SharedPreferences preferences = getPreferences(MODE_PRIVATE);
				if (param.contains("?")) {
					String arr[] = param.split("[\\?&]");
					param = arr[0];
					String value = "";
					if(arr.length>1) value = arr[1];
					if(param.equals("registration_id") == false && param.equals("appVersion") == false) {
						SharedPreferences.Editor edit = preferences.edit();
						edit.putString(param, value);
						edit.commit();
					}
				} else {
					String encoded = Uri.encode(preferences.getString(param, ""));
					encoded = encoded.replace('\'', '"');
					webView.loadUrl("javascript:retourPreference('" + param + "','" + encoded + "')");
				}
				return true;
			} else if (url.startsWith("partage://")) {
				String param = url.substring(10);
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, "http://"+param);
				startActivity(Intent.createChooser(i, "Partager avec..."));
				return true;
			} else if (url.startsWith("calendrier://")) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					String param = url.substring(13);
					// Pairs are split on "?" or "&" and each value is percent-decoded; pieces with
					// no "=" are dropped.
					String params[] = param.split("[\\?&]");
					HashMap<String, String> listParams = new HashMap<String, String>();
					for(String str : params) {
						String arr[] = str.split("=");
						if (arr.length > 1) listParams.put(arr[0], Uri.decode(arr[1]));
					}
					Intent intent = new Intent(Intent.ACTION_INSERT);
					intent.setData(CalendarContract.Events.CONTENT_URI);
					//exemple : calendrier://title=test titre&allday=false&begintime=2014 06 10 12 12&endtime=2014 06 10 12 12&description=desc&location=eiffel
					if(listParams.containsKey("allday") == true) {
						intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, Boolean.parseBoolean(listParams.get("allday")));
					}
					if(listParams.containsKey("begintime") == true) {
						Calendar time = Calendar.getInstance();
						String[] arrInfos = listParams.get("begintime").split(" ");
						// Times are "year month day hour minute" split on spaces; the month is
						// lowered by one because Calendar months start at 0, so "2014 06 10 12 12"
						// means June 10, 12:12.
						time.set(Integer.parseInt(arrInfos[0]), Integer.parseInt(arrInfos[1])-1, Integer.parseInt(arrInfos[2]), Integer.parseInt(arrInfos[3]), Integer.parseInt(arrInfos[4]));
						intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, time.getTimeInMillis());
					}
					if(listParams.containsKey("endtime") == true) {
						Calendar time = Calendar.getInstance();
						String[] arrInfos = listParams.get("endtime").split(" ");
						time.set(Integer.parseInt(arrInfos[0]), Integer.parseInt(arrInfos[1])-1, Integer.parseInt(arrInfos[2]), Integer.parseInt(arrInfos[3]), Integer.parseInt(arrInfos[4]));
						intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, time.getTimeInMillis());
					}
					if(listParams.containsKey("title") == true) {
						intent.putExtra(CalendarContract.Events.TITLE, listParams.get("title"));
					}
					if(listParams.containsKey("description") == true) {
						intent.putExtra(CalendarContract.Events.DESCRIPTION, listParams.get("description"));
					}
					if(listParams.containsKey("location") == true) {
						intent.putExtra(CalendarContract.Events.EVENT_LOCATION, listParams.get("location"));
					}
					// Every created event is marked as busy time.
					intent.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
					startActivity(intent);
				} else {
					webView.loadUrl("javascript:messageSmartphoneTooOld()");
				}
				return true;
			} else if (url.startsWith("codescanner://")) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					//lancement scanner
					IntentIntegrator integrator = new IntentIntegrator(self);
					integrator.initiateScan();
					// The text after the prefix is kept as an id, and onActivityResult passes it
					// back to retourCodeBarre with the scan.
					codeBarreIdRetourJS = url.substring(14);
				} else {
					webView.loadUrl("javascript:messagePasDAppareilPhoto()");
				}
				return true;
			} else if (url.startsWith("photo://")) {//Ouverture de la camera pour prendre une photo
				photoType = url.substring(8);
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera is started only when some app can handle the capture intent; a null
				// file from createImageFile is reported as low storage.
				if (cameraIntent.resolveActivity(getPackageManager()) != null) {
					File photoFile = appliClubFileManager.createImageFile(photoDebut, String.valueOf(nbPhoto));
					if (photoFile != null) {
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
						startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
					} else {
						webView.loadUrl("javascript:messageMemoireInsuffisanteApresPhoto()");
					}
				} else {
					webView.loadUrl("javascript:messagePasDAppareilPhoto()");
				}
				return true;
			} else if (url.startsWith("envoiimage")) {
				if (isInternetAvailable()) {
					// The 10-character "envoiimage" prefix is dropped and the registration id is
					// appended as for requete links.
					String reportUrl = url.substring(10);
					if(reportUrl.contains("?")){
						reportUrl +="&registration_id="+gcm.getRegistrationId();
					} else {
						reportUrl +="?registration_id="+gcm.getRegistrationId();
					}
					File fichier = null;
					List<NameValuePair> params = null;
					URI uri = null;
					try{
						uri = new URI(reportUrl);
						params = URLEncodedUtils.parse(uri, "UTF-8");
					}catch(URISyntaxException e){
						Log.e(TAG, "URI string error : "+e.getMessage());
					}
					if (params != null) {
						for (NameValuePair param : params) {
							// The first "name" parameter, compared without case, picks the file
							// under images/; without one, or when the URI cannot be parsed, the
							// page gets retourEnvoiImage('').
							if(param.getName().equalsIgnoreCase("name")) {
								fichier = new File(appliClubFileManager.getPath() + "images/" + param.getValue());
								break;
							}
						}
					}
					if (fichier != null){
						new Requetehttp(reportUrl, fichier, new Requetehttp.HttpResponseListener() {
							@Override
							public void onReceive(String id, String response) {
								String encode = Uri.encode(response);
								encode = encode.replace('\'', '"');
								webView.loadUrl("javascript:retourEnvoiImage('" + encode + "')");
							}
						});
					} else {
						webView.loadUrl("javascript:retourEnvoiImage('')");
					}
				} else {
					webView.loadUrl("javascript:messagePasInternetApresEnvoiimage()");
				}
				return true;
			} else if (url.startsWith("preview://prev?")) {
				String requete = System.getProperty("backoffice", "https://backoffice.example/") + "index.php/export/preview?" + url.substring(15);
				try {
					new RequestTask(requete, new RequestTask.ResponseListener() {
						@Override
						public void onReceive(String inputLine, byte[] rien) {
							if (!inputLine.contains(":")) {
								webView.loadUrl("javascript:messagePreviewErreurReponseServeur()");
							} else {
								String splitted[] = inputLine.split(":", 2);
								if (splitted[0].equalsIgnoreCase("url") == true) {
									webView.loadUrl("javascript:preview('" + splitted[1] + "')");
								} else {
									webView.loadUrl("javascript:messagePreviewIdentifiantsIncorrects('" + splitted[1] + "')");
								}
							}
						}
					}, true);
				} catch (Exception e) {
					webView.loadUrl("javascript:messagePreviewErreurRequeteServeur()");
				}
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Marks that at least one page has loaded, which onNewIntent needs before opening a pushed
		 * page.
		 */
		public void onPageFinished(WebView view, String url) {
			estCree = true;
		}
	}
}
