/*
 * A Capacitor bridge activity that sets up its WebView's text zoom and viewport, blocks pop-up
 * windows, keeps main-frame links under START_URL inside the same WebView, and reloads the start
 * page when the view looks empty after a resume. onCreate applies the settings and installs custom
 * chrome and view clients. onResume reapplies the settings and schedules a delayed content check.
 * That check reads the DOM through injected JavaScript and uses the recovering flag to avoid
 * stacking reloads. Each private helper swallows its exceptions.
 */
package nl.evdavex.evdavex;

import android.os.Bundle;
import android.os.Message;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {

    private static final String START_URL = "https://webapp.example/";

    // voorkomt dubbele recovery-loads
    private boolean recovering = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate so the bridge's WebView can exist; otherwise the null guards
        // make both helpers do nothing.
        applyWebViewDefaults();
        lockDownPopupsAndExternalTabs();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplied on resume so text zoom follows a font scale changed while the activity was
        // paused.
        applyWebViewDefaults();

        // slimme detectie (geen while-true)
        ensureWebViewHasContentSmart();
    }

    private void lockDownPopupsAndExternalTabs() {
        try {
            if (getBridge() == null || getBridge().getWebView() == null) return;

            WebView wv = getBridge().getWebView();
            WebSettings settings = wv.getSettings();

            // popups door multi-window / window.open blokkeren
            settings.setSupportMultipleWindows(false);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);

            // onCreateWindow blokkeren
            wv.setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                    // Returning false reports that no window was created, so the request is
                    // dropped.
                    return false; // pop-up geblokkeerd
                }
            });

            // links naar de eigen app (START_URL) in huidige webview openen; iframes en andere links naar Capacitor
            wv.setWebViewClient(new BridgeWebViewClient(getBridge()) {
                @SuppressWarnings("deprecation")
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url != null && url.startsWith(START_URL)) {
                        // Returning true after loadUrl stops the WebView from also handling the
                        // navigation itself; URLs without the prefix go to the bridge client's
                        // default handling.
                        view.loadUrl(url); // open in dezelfde WebView
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String url = request.getUrl().toString();
                    // Only main-frame navigations are captured, so iframe loads under START_URL
                    // still go to super.
                    if (request.isForMainFrame() && url.startsWith(START_URL)) {
                        view.loadUrl(url);
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, request);
                }
            });

        } catch (Exception ignored) {}
    }

    private void ensureWebViewHasContentSmart() {
        try {
            if (getBridge() == null || getBridge().getWebView() == null) return;

            // The check is posted to the WebView with a 1400 ms delay, giving the page time to
            // render first.
            final WebView webView = getBridge().getWebView();

            // korte wacht voor de controle
            webView.postDelayed(
                () -> checkAndRecoverSmart(webView),
                1400
            );
        } catch (Exception ignored) {}
    }

    private void checkAndRecoverSmart(WebView webView) {
        try {
            // A null URL means nothing has loaded yet; this path and the blank-page path below do
            // not set recovering.
            String url = webView.getUrl();

            // geen url: startpagina laden
            if (url == null) {
                webView.loadUrl(START_URL);
                return;
            }

            String u = url.trim();
            if (u.isEmpty() || "about:blank".equalsIgnoreCase(u)) {
                webView.loadUrl(START_URL);
                return;
            }

            // The script returns "readyState|childCount", for example "complete|3", or "ERR|-1" if
            // reading the DOM throws.
            String js =
                "(function(){" +
                    "try{" +
                        "var rs = document.readyState || '';" +
                        "var cc = (document.body && document.body.childElementCount) ? document.body.childElementCount : 0;" +
                        "return rs + '|' + cc;" +
                    "}catch(e){" +
                        "return 'ERR|-1';" +
                    "}" +
                "})();";

            webView.evaluateJavascript(js, result -> {
                if (result == null) return;

                try {
                    // The callback gets a JSON string literal, so the surrounding quotes are
                    // stripped before splitting.
                    String clean = result.replace("\"", "").trim(); // bv complete|0
                    String[] parts = clean.split("\\|");
                    if (parts.length < 2) return;

                    String readyState = parts[0];
                    int childCount;

                    try {
                        childCount = Integer.parseInt(parts[1]);
                    } catch (Exception e) {
                        // An unparsable count becomes -1, which counts as empty if the state is
                        // complete.
                        childCount = -1;
                    }

                    // echte "lege" pagina: DOM klaar maar body leeg
                    boolean reallyEmpty = "complete".equalsIgnoreCase(readyState) && childCount <= 0;

                    // "complete|0" triggers a reload while "loading|0" does not; the flag allows
                    // at most one reload until the posted reset clears it 3000 ms later.
                    if (reallyEmpty && !recovering) {
                        recovering = true;
                        webView.loadUrl(START_URL);

                        webView.postDelayed(() -> recovering = false, 3000);
                    }

                } catch (Exception ignored) {}
            });

        } catch (Exception ignored) {}
    }

    private void applyWebViewDefaults() {
        try {
            if (getBridge() == null || getBridge().getWebView() == null) return;

            WebSettings settings = getBridge().getWebView().getSettings();

            // Responsive viewport
            settings.setUseWideViewPort(true);
            // Overview mode is off, so pages are not zoomed out to fit the screen width.
            settings.setLoadWithOverviewMode(false);

            // volg systeemschaal, minimaal 100%
            float systemFontScale = getResources().getConfiguration().fontScale;
            // A font scale of 1.3 gives 130, while 0.85 rounds to 85 and is raised to 100.
            int textZoom = Math.max(100, Math.round(systemFontScale * 100));
            settings.setTextZoom(textZoom);

        } catch (Exception ignored) {}
    }
}
