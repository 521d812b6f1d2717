/*
 * Robolectric tests drive MainActivity through the same WebViewClient and WebChromeClient that the
 * activity installs on its panel. They check which URL was last loaded, whether the panel is
 * visible, which notice is shown and which host is stored under the "host" preference. The helpers
 * find the header bar and the notice by child position and press buttons by their text, so they
 * depend on the layout order and on the Turkish labels. Most tests start from launch(), and each
 * assertion reads state left by the client calls just before it.
 */
package tr.com.evvario.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Robolectric's WebView loads nothing, so each test makes the calls a real WebView would make on the activity's own clients. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup() takes the activity through create, start and resume, so the panel already exists and
     * has its first URL loaded.
     */
    static MainActivity launch() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }
    static WebViewClient client(MainActivity a) { return shadowOf(a.panel).getWebViewClient(); }
    static WebChromeClient chrome(MainActivity a) { return shadowOf(a.panel).getWebChromeClient(); }
    static String loaded(MainActivity a) { return shadowOf(a.panel).getLastLoadedUrl(); }
    /**
     * Goes from the content frame to the activity's root view, whose first child is the header
     * bar: logo, title, then the "Yenile" and "Adres" buttons.
     */
    static ViewGroup bar(MainActivity a) { return (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0); }
    static String text(View v) { return ((TextView) v).getText().toString(); }
    /**
     * The notice's first child holds its message, and its buttons follow it.
     */
    static String noticeText(MainActivity a) { return text(((ViewGroup) a.notice).getChildAt(0)); }
    static void press(MainActivity a, String button) {
        // "Yenile" is always looked up in the header. Any other label is looked up in the notice
        // while one is shown, so "Adres" can only be pressed while no notice is up.
        ViewGroup g = a.notice != null && !"Yenile".equals(button) ? (ViewGroup) a.notice : bar(a);
        // Only the first matching button is clicked, and its listener runs synchronously before
        // press returns.
        for (int i = 0; i < g.getChildCount(); i++) if (g.getChildAt(i) instanceof Button && text(g.getChildAt(i)).equals(button)) { g.getChildAt(i).performClick(); return; }
        throw new AssertionError("no button " + button);
    }
    static void choose(MainActivity a, int item) {
        press(a, "Adres");
        // Checking the title makes sure the dialog just opened is the address chooser and not an
        // older one. Judging by the tests, item 0 loads the main host, item 1 the backup host, and
        // item 2 opens a browser.
        assertEquals("Panel adresi", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }
    /**
     * Only the URL and the main-frame flag vary. Every request is a plain GET with no gesture, no
     * redirect and no headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
    static boolean[] sslError(MainActivity a, String url) {
        // A one-element array lets the anonymous handler, which can capture only effectively final
        // locals, report back that cancel() was called.
        boolean[] cancelled = {false};
        // The error carries SSL_UNTRUSTED and no certificate, so only its URL can affect what the
        // client does.
        client(a).onReceivedSslError(a.panel, new SslErrorHandler() { public void cancel() { cancelled[0] = true; } }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, url));
        return cancelled;
    }
    /**
     * Builds a response with the given status code and no body, for the HTTP error callback.
     */
    static WebResourceResponse status(int code) { return new WebResourceResponse("text/html", "utf-8", code, "status", Map.of(), null); }

    @Test public void launchLoadsTheSavedHostBehindTheHeader() {
        MainActivity a = launch();
        assertEquals("https://panel.example/", loaded(a));
        assertEquals(View.INVISIBLE, a.panel.getVisibility());
        ViewGroup bar = bar(a);
        // A nonzero resource id shows that the logo comes from a drawable resource.
        assertNotEquals(0, shadowOf(((ImageView) bar.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals("Sample Panel", text(bar.getChildAt(1)));
        assertEquals("Yenile", text(bar.getChildAt(2)));
        assertEquals("Adres", text(bar.getChildAt(3)));
        // commit() writes synchronously, so the next launch reads the backup host.
        a.getPreferences(Context.MODE_PRIVATE).edit().putString("host", "backup-panel.example").commit();
        assertEquals("https://backup-panel.example/", loaded(launch()));
    }

    @Test public void aSavedHostOtherThanTheBackupFallsBackToThePanel() {
        MainActivity a = launch();
        a.getPreferences(Context.MODE_PRIVATE).edit().putString("host", "www.panel.example").commit();
        assertEquals("https://panel.example/", loaded(launch()));
    }

    @Test public void isPanelTakesOnlyHttpsToTheKnownHostsOnTheDefaultPort() {
        for (String u : new String[]{"https://panel.example/a", "https://panel.example:443/", "https://WWW.panel.example/", "https://Backup-Panel.example/x"})
            assertTrue(u, MainActivity.isPanel(Uri.parse(u)));
        // Rejected in turn: plain http, a non-default port, user info and a foreign host.
        for (String u : new String[]{"http://panel.example/", "https://panel.example:8443/", "https://user@panel.example/", "https://evil.example/"})
            assertFalse(u, MainActivity.isPanel(Uri.parse(u)));
    }

    @Test public void pageFinishedShowsOnlyAPanelPageWithNoFailurePending() {
        MainActivity a = launch();
        client(a).onPageFinished(a.panel, "https://evil.example/");
        assertEquals(View.INVISIBLE, a.panel.getVisibility());
        client(a).onPageFinished(a.panel, "https://panel.example/");
        assertEquals(View.VISIBLE, a.panel.getVisibility());
        // A main-frame error leaves a failure pending, so the next finish keeps the panel hidden
        // even for a panel URL.
        client(a).onReceivedError(a.panel, request("https://panel.example/", true), null);
        client(a).onPageFinished(a.panel, "https://panel.example/");
        assertEquals(View.INVISIBLE, a.panel.getVisibility());
    }

    @Test public void linksLeavingThePanelAreCancelled() {
        MainActivity a = launch();
        // Returning false lets the WebView follow a link that stays on the panel. Returning true
        // cancels the navigation.
        assertFalse(client(a).shouldOverrideUrlLoading(a.panel, request("https://panel.example/orders", true)));
        assertTrue(client(a).shouldOverrideUrlLoading(a.panel, request("https://evil.example/", true)));
    }

    @Test public void progressStripShowsBelowOneHundred() {
        MainActivity a = launch();
        chrome(a).onProgressChanged(a.panel, 40);
        assertEquals(40, a.loading.getProgress());
        assertEquals(View.VISIBLE, a.loading.getVisibility());
        // At 100 the strip is set to INVISIBLE rather than GONE.
        chrome(a).onProgressChanged(a.panel, 100);
        assertEquals(View.INVISIBLE, a.loading.getVisibility());
    }

    @Test public void refreshReloadsOrLeavesTheNoticeForHome() {
        MainActivity a = launch();
        // With no notice up, "Yenile" reloads the current page.
        press(a, "Yenile");
        assertEquals(1, shadowOf(a.panel).getReloadInvocations());
        a.panel.loadUrl("https://panel.example/orders");
        client(a).onReceivedError(a.panel, request("https://panel.example/orders", true), null);
        // With a notice up, "Yenile" removes it and loads the host root instead of reloading. The
        // reload count stays at one, and the last URL is the root, not /orders.
        press(a, "Yenile");
        assertNull(a.notice);
        assertEquals(1, shadowOf(a.panel).getReloadInvocations());
        assertEquals("https://panel.example/", loaded(a));
    }

    @Test public void hostChooserLoadsSavesOrOpensABrowser() {
        MainActivity a = launch();
        choose(a, 1);
        // Choosing the backup both loads it and saves it, so a fresh launch opens the backup too.
        assertEquals("https://backup-panel.example/", loaded(a));
        assertEquals("https://backup-panel.example/", loaded(launch()));
        a.panel.loadUrl("https://backup-panel.example/orders");
        // Item 2 hands the current panel URL to an ACTION_VIEW intent.
        choose(a, 2);
        Intent i = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://backup-panel.example/orders", i.getDataString());
        a.panel.loadUrl("https://evil.example/");
        // When the current page is not a panel page, the browser gets the root of the saved host
        // instead, here the backup.
        choose(a, 2);
        assertEquals("https://backup-panel.example/", shadowOf(a.getApplication()).getNextStartedActivity().getDataString());
        choose(a, 0);
        assertEquals("https://panel.example/", loaded(a));
        // With checkActivities on, an intent that no activity resolves throws, and the activity
        // answers with a toast.
        shadowOf(a.getApplication()).checkActivities(true);
        choose(a, 2);
        assertEquals("Tarayıcı bulunamadı.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void eachMainFrameFailureReplacesTheNoticeAndItsButtonsLoadAHost() {
        MainActivity a = launch();
        client(a).onReceivedError(a.panel, request("https://panel.example/", true), null);
        assertEquals("Panel açılamadı. İnternet bağlantınızı ve seçili adresi kontrol edin.", noticeText(a));
        // A 502 on the main frame replaces the network message with a server message.
        client(a).onReceivedHttpError(a.panel, request("https://panel.example/", true), status(502));
        assertEquals("Sunucu şu anda yanıt veremiyor.", noticeText(a));
        // An SSL error on the panel URL is cancelled and replaces the notice again.
        assertTrue(sslError(a, "https://panel.example/")[0]);
        assertEquals("Güvenli bağlantı doğrulanamadı.", noticeText(a));
        WebView dead = a.panel;
        // After the renderer dies, the activity swaps in a fresh WebView, destroys the old one and
        // shows a hidden panel under a restart notice.
        client(a).onRenderProcessGone(dead, null);
        assertNotSame(dead, a.panel);
        assertTrue(shadowOf(dead).wasDestroyCalled());
        assertEquals("Panel yeniden başlatılmalı.", noticeText(a));
        assertEquals(View.INVISIBLE, a.panel.getVisibility());
        // Two children remain in area after the swap, so the dead WebView is not kept beside the
        // new one and the notice.
        assertEquals(2, a.area.getChildCount());
        assertEquals("Tekrar dene", text(((ViewGroup) a.notice).getChildAt(1)));
        press(a, "Yedek adresi aç");
        assertNull(a.notice);
        assertEquals("https://backup-panel.example/", loaded(a));
        client(a).onReceivedError(a.panel, request("https://backup-panel.example/", true), null);
        press(a, "Ana adresi aç");
        assertEquals("https://panel.example/", loaded(a));
        client(a).onReceivedError(a.panel, request("https://panel.example/", true), null);
        a.panel.loadUrl("https://panel.example/orders");
        // "Tekrar dene" loads the host root, not the /orders page loaded after the failure.
        press(a, "Tekrar dene");
        assertNull(a.notice);
        assertEquals("https://panel.example/", loaded(a));
    }

    @Test public void subframeClientErrorAndSubresourceFailuresRaiseNoNotice() {
        MainActivity a = launch();
        client(a).onReceivedError(a.panel, request("https://panel.example/frame", false), null);
        client(a).onReceivedHttpError(a.panel, request("https://panel.example/frame", false), status(503));
        // A 404 on the main frame raises no notice, while the 502 above did.
        client(a).onReceivedHttpError(a.panel, request("https://panel.example/", true), status(404));
        // An SSL error for a non-panel URL is still cancelled, but it shows no notice.
        assertTrue(sslError(a, "https://cdn.example/app.js")[0]);
        assertNull(a.notice);
    }

    @Test public void webPermissionRequestsAreDenied() {
        MainActivity a = launch();
        String[] answer = {null};
        // The request comes from the panel's own origin and asks only for video capture, and it is
        // still denied.
        chrome(a).onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://panel.example/"); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { answer[0] = "grant"; }
            public void deny() { answer[0] = "deny"; }
        });
        assertEquals("deny", answer[0]);
    }

    @Test public void recreateRestoresAGoodPageButNotAFailedOne() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The history entry gives the WebView state to save, so recreate() can restore /orders
        // instead of loading the root.
        shadowOf(c.get().panel).pushEntryToHistory("https://panel.example/orders");
        client(c.get()).onPageFinished(c.get().panel, "https://panel.example/orders");
        c.recreate();
        assertEquals(View.VISIBLE, c.get().panel.getVisibility());
        assertEquals("https://panel.example/orders", loaded(c.get()));
        // After a main-frame failure, recreation ignores the saved page, loads the root and keeps
        // the panel hidden.
        client(c.get()).onReceivedError(c.get().panel, request("https://panel.example/orders", true), null);
        c.recreate();
        assertEquals(View.INVISIBLE, c.get().panel.getVisibility());
        assertEquals("https://panel.example/", loaded(c.get()));
    }

    @Test public void backGoesBackInHistoryUnlessANoticeIsUp() {
        MainActivity a = launch();
        shadowOf(a.panel).pushEntryToHistory("https://panel.example/");
        shadowOf(a.panel).pushEntryToHistory("https://panel.example/orders");
        // With two history entries, back steps back once and the activity stays open.
        a.onBackPressed();
        assertEquals(1, shadowOf(a.panel).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(a.panel).pushEntryToHistory("https://panel.example/orders");
        client(a).onReceivedError(a.panel, request("https://panel.example/orders", true), null);
        // While a notice is up, back finishes the activity without calling goBack, even though
        // history allows it.
        a.onBackPressed();
        assertEquals(1, shadowOf(a.panel).getGoBackInvocations());
        assertTrue(a.isFinishing());
    }

    @Test public void lifecycleReachesTheWebView() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        WebView w = c.get().panel;
        assertTrue(shadowOf(w).wasOnResumeCalled());
        c.pause();
        assertTrue(shadowOf(w).wasOnPauseCalled());
        // On destroy the WebView is detached from its parent and destroyed.
        c.stop().destroy();
        assertNull(w.getParent());
        assertTrue(shadowOf(w).wasDestroyCalled());
    }

    @Test public void rootTakesTheSystemBarsAsPadding() {
        MainActivity a = launch();
        View root = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // Each side gets a different inset (1, 2, 3, 4), so a swapped side would fail its own
        // check.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
        assertEquals(1, root.getPaddingLeft());
        assertEquals(2, root.getPaddingTop());
        assertEquals(3, root.getPaddingRight());
        assertEquals(4, root.getPaddingBottom());
    }
}
