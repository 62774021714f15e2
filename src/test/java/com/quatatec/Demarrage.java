package com.quatatec;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start (README): MainActivity in Robolectric, doing the host's part. Once web/index.html is loaded, it hands
 * each link of -Dliens to the WebView's client as a tap would, and prints each URL loaded and activity started.
 */
@RunWith(RobolectricTestRunner.class)
public class Demarrage {
	MainActivity activite;
	String derniere;

	@Test
	public void demarrer() throws InterruptedException {
		// setup runs the lifecycle up to resume, which begins the content copy and the update
		// check.
		activite = Robolectric.buildActivity(MainActivity.class).setup().get();
		String page = "file:///" + activite.appliClubFileManager.getPath() + "web/index.html";
		// Up to 300 rounds of 30 ms, about 9 s, for index.html to load.
		for (int i = 0; i < 300 && !page.equals(derniere); i++) montrer();
		// Robolectric does not run the page, so its end of loading and full progress are reported
		// here as the host would.
		activite.webView.getWebViewClient().onPageFinished(activite.webView, page);
		activite.webView.getWebChromeClient().onProgressChanged(activite.webView, 100);
		// Links are separated by spaces. An empty property yields one empty entry, which is
		// skipped.
		for (String lien : System.getProperty("liens", "").trim().split(" +")) {
			if (lien.isEmpty()) continue;
			System.out.println("lien " + lien);
			activite.webView.getWebViewClient().shouldOverrideUrlLoading(activite.webView, lien);
			// About 1.5 s per link for its requests and started activities.
			for (int i = 0; i < 50; i++) montrer();
		}
	}

	/** Laisse 30 ms aux taches de fond, passe les taches du fil principal une a une et montre ce qui change */
	void montrer() throws InterruptedException {
		Thread.sleep(30);
		ShadowLooper fil = shadowOf(Looper.getMainLooper());
		while (true) {
			String url = shadowOf(activite.webView).getLastLoadedUrl();
			if (url != null && !url.equals(derniere)) System.out.println("charge " + (derniere = url));
			// Drains every started intent so each is printed once.
			for (Intent intent; (intent = shadowOf(activite).getNextStartedActivity()) != null; ) {
				System.out.println("activite " + intent.getAction() + " " + intent.getDataString() + " " + intent.getExtras());
			}
			if (fil.isIdle()) return;
			// One task at a time, so every intermediate load is seen and not only the last.
			fil.runOneTask();
		}
	}
}
