/*
 * Hosts a web admin panel in a single WebView that is confined to a short list of https hosts,
 * with a header bar, a progress strip and a full-screen failure notice drawn over the page. The
 * chosen host is kept in activity preferences and loaded through home(), which hides the page
 * until onPageFinished shows it. The WebView callbacks call failure(), which sets pendingFailure
 * so a late page finish cannot reveal a broken page. Retry and switch-host buttons lead back to
 * home(), which clears that flag and the notice.
 */
package tr.com.evvario.panel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public final class MainActivity extends Activity {
    static final String CUSTOM = "panel.example";
    static final String WWW = "www.panel.example";
    static final String ORIGINAL = "backup-panel.example";
    static final int BG = Color.rgb(246, 249, 252), FG = Color.rgb(16, 35, 64);

    WebView panel;
    ProgressBar loading;
    FrameLayout area;
    View notice;
    String selected = CUSTOM;
    boolean pendingFailure;

    // Only plain https on the default port to one of the known panel hosts counts as the panel
    static boolean isPanel(Uri u) {
        String h = u.getHost(); int port = u.getPort();
        return "https".equalsIgnoreCase(u.getScheme()) && u.getUserInfo() == null && (port == -1 || port == 443) &&
                (CUSTOM.equalsIgnoreCase(h) || WWW.equalsIgnoreCase(h) || ORIGINAL.equalsIgnoreCase(h));
    }

    @Override public void onCreate(Bundle st) {
        super.onCreate(st);
        // Any stored value other than ORIGINAL, including WWW or a missing key, is reset to
        // CUSTOM, so selected is only ever CUSTOM or ORIGINAL.
        selected = getPreferences(MODE_PRIVATE).getString("host", CUSTOM);
        if (!ORIGINAL.equals(selected)) selected = CUSTOM;
        WebView.setWebContentsDebuggingEnabled(false);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG);
        // On API 30+ the IME inset is included, so the on-screen keyboard pads the layout up
        // instead of covering the page; insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets i = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                v.setPadding(i.left, i.top, i.right, i.bottom);
            } else v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(12), dp(3), dp(6), dp(3));
        ImageView logo = new ImageView(this);
        logo.setImageResource(getResources().getIdentifier("nika", "drawable", getPackageName()));
        bar.addView(logo, new LinearLayout.LayoutParams(dp(28), dp(28)));
        TextView title = new TextView(this); title.setText("Sample Panel"); title.setTextSize(19); title.setTextColor(FG); title.setPadding(dp(8), 0, 0, 0); title.setTypeface(null, android.graphics.Typeface.BOLD); bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // While a notice is shown, reload() would leave the notice up and pendingFailure set, so
        // onPageFinished would keep the page hidden; home() clears both.
        bar.addView(button("Yenile", () -> { if (notice != null) home(selected); else panel.reload(); }));
        bar.addView(button("Adres", this::chooseHost)); root.addView(bar);
        loading = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); loading.setMax(100); root.addView(loading, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));
        // Zero height with weight 1 makes the content area take whatever height the bar and
        // progress strip leave.
        area = new FrameLayout(this); root.addView(area, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)); setContentView(root);
        root.requestApplyInsets(); buildWebView();
        // restoreState returns null when the bundle holds no WebView state, which also happens
        // after a failure because onSaveInstanceState skips saving then.
        if (st == null || panel.restoreState(st) == null) home(selected); else panel.setVisibility(View.VISIBLE);
    }
    /**
     * Example: 12 dp at density 2.625 gives 31.5, rounded to 32 px.
     */
    int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    Button button(String text, Runnable r) { Button b = new Button(this, null, android.R.attr.borderlessButtonStyle); b.setText(text); b.setAllCaps(false); b.setTextColor(FG); b.setOnClickListener(v -> r.run()); return b; }
    /**
     * Called from onCreate and again after a renderer crash; the view goes in at index 0 so any
     * notice already in the area stays drawn above it.
     */
    void buildWebView() {
        panel = new WebView(this); panel.setBackgroundColor(BG);
        WebSettings s = panel.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setAllowFileAccessFromFileURLs(false); s.setAllowUniversalAccessFromFileURLs(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setJavaScriptCanOpenWindowsAutomatically(false); s.setSupportMultipleWindows(false); s.setGeolocationEnabled(false); s.setMediaPlaybackRequiresUserGesture(true); s.setSafeBrowsingEnabled(true);
        CookieManager cookies = CookieManager.getInstance(); cookies.setAcceptCookie(true); cookies.setAcceptThirdPartyCookies(panel, false);
        panel.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView v, int p) { loading.setProgress(p); loading.setVisibility(p == 100 ? View.INVISIBLE : View.VISIBLE); }
            public void onPermissionRequest(PermissionRequest r) { r.deny(); }
        });
        panel.setWebViewClient(new WebViewClient() {
            // Returning true cancels the load, so links to non-panel URLs are dropped rather than
            // opened elsewhere.
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return !isPanel(r.getUrl()); }
            // Every SSL error is cancelled; only one matching the current or original page URL
            // raises the notice, so a failing subresource is just blocked.
            public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) { h.cancel(); if (e.getUrl().equals(v.getUrl()) || e.getUrl().equals(v.getOriginalUrl())) failure("Güvenli bağlantı doğrulanamadı."); }
            public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) { if (r.isForMainFrame()) failure("Panel açılamadı. İnternet bağlantınızı ve seçili adresi kontrol edin."); }
            // Only main-frame 5xx responses count as failures; 4xx pages are still shown.
            public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse resp) { if (r.isForMainFrame() && resp.getStatusCode() >= 500) failure("Sunucu şu anda yanıt veremiyor."); }
            // Returning true keeps the app alive after the renderer dies; the dead view is
            // replaced by a fresh empty one that stays hidden behind the notice until a button
            // calls home().
            public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) { v.setVisibility(View.GONE); area.removeView(v); v.destroy(); buildWebView(); failure("Panel yeniden başlatılmalı."); return true; }
            // The page is shown only when no failure is pending and the finished URL is a panel
            // URL; flush writes the session cookies to storage.
            public void onPageFinished(WebView v, String u) { if (!pendingFailure && isPanel(Uri.parse(u))) { v.setVisibility(View.VISIBLE); CookieManager.getInstance().flush(); } }
        });
        area.addView(panel, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    void chooseHost() {
        // Item 0 loads CUSTOM, item 1 loads ORIGINAL, item 2 opens a browser.
        new AlertDialog.Builder(this).setTitle("Panel adresi").setItems(new String[]{CUSTOM, "Yedek adres (workers.dev)", "Tarayıcıda aç"}, (d, which) -> {
            if (which < 2) home(which == 0 ? CUSTOM : ORIGINAL);
            else {
                // The browser gets the current page only if it is a panel URL; otherwise it gets
                // the root of the selected host.
                String current = panel.getUrl(); Uri u = Uri.parse(current == null ? "https://" + selected + "/" : current);
                if (!isPanel(u)) u = Uri.parse("https://" + selected + "/");
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (ActivityNotFoundException e) { Toast.makeText(this, "Tarayıcı bulunamadı.", Toast.LENGTH_SHORT).show(); }
            }
        }).setNegativeButton("Kapat", null).show();
    }
    /**
     * Persists the choice, drops any failure state and hides the page until onPageFinished reveals
     * it; stopLoading ends the previous load before the new one starts.
     */
    void home(String h) { selected = h; getPreferences(MODE_PRIVATE).edit().putString("host", selected).apply(); pendingFailure = false; if (notice != null) { area.removeView(notice); notice = null; } panel.setVisibility(View.INVISIBLE); panel.stopLoading(); panel.loadUrl("https://" + selected + "/"); }
    /**
     * Any earlier notice is replaced rather than stacked; the second button offers whichever of
     * CUSTOM and ORIGINAL is not selected.
     */
    void failure(String text) { pendingFailure = true; loading.setVisibility(View.INVISIBLE); panel.setVisibility(View.INVISIBLE); if (notice != null) area.removeView(notice); LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(dp(22), dp(24), dp(22), dp(24)); l.setBackgroundColor(BG); TextView t = new TextView(this); t.setText(text); t.setTextColor(FG); t.setTextSize(18); l.addView(t, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); l.addView(button("Tekrar dene", () -> home(selected))); if (!ORIGINAL.equals(selected)) l.addView(button("Yedek adresi aç", () -> home(ORIGINAL))); else l.addView(button("Ana adresi aç", () -> home(CUSTOM))); notice = l; area.addView(notice, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); }
    @Override protected void onSaveInstanceState(Bundle s) { super.onSaveInstanceState(s); if (panel != null && !pendingFailure) panel.saveState(s); }
    /**
     * History navigation only happens when no notice covers the page; otherwise back falls through
     * to the default behaviour.
     */
    @Override public void onBackPressed() { if (notice == null && panel.canGoBack()) panel.goBack(); else super.onBackPressed(); }
    @Override protected void onResume() { super.onResume(); if (panel != null) panel.onResume(); }
    /**
     * The WebView is paused before the activity, the reverse of the order used in onResume.
     */
    @Override protected void onPause() { if (panel != null) panel.onPause(); super.onPause(); }
    /**
     * The WebView is detached from its parent before destroy(), and panel is nulled so the
     * lifecycle methods' null checks skip it afterwards.
     */
    @Override protected void onDestroy() { if (panel != null) { ViewGroup p = (ViewGroup) panel.getParent(); if (p != null) p.removeView(panel); panel.destroy(); panel = null; } super.onDestroy(); }
}
