/*
 * Robolectric tests that start MainActivity from its launcher intent and check its WebView: the
 * start page is loaded, zoom and viewport settings are reapplied on resume, pop-ups are refused,
 * links are routed, and a blank or failed page is reloaded after resume. Each test builds the
 * activity through start(), reaches the WebView through the Capacitor bridge, and reads the
 * shadow's last loaded URL. Time-based behaviour is driven by idle(), which advances the paused
 * main looper so that posted delays run on demand.
 */
package nl.evdavex.evdavex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.lang.reflect.Proxy;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String START_URL = "https://webapp.example/";

    @Before
    public void setUp() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        // Makes WebView.getCurrentWebViewPackage report this populated package info in every test.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    private static Intent launchIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("nl.evdavex.evdavex");
    }

    private ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class, launchIntent()).setup();
    }

    private static WebView webView(ActivityController<MainActivity> controller) {
        return controller.get().getBridge().getWebView();
    }

    private static String lastUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void launcherStartsMainActivityWhichLoadsTheStartPage() {
        assertEquals(MainActivity.class.getName(), launchIntent().getComponent().getClassName());
        // A second launch after a full destroy must load the start page again, so no state may
        // survive the first instance.
        for (int run = 0; run < 2; run++) {
            ActivityController<MainActivity> controller = start();
            assertEquals(START_URL, lastUrl(webView(controller)));
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void webViewDefaultsFollowTheFontScaleWithAFloorOf100() {
        // Text zoom is expected to be the font scale times 100: 1.3 gives 130, while 0.85 gives
        // 85, which is raised to the floor of 100.
        RuntimeEnvironment.setFontScale(1.3f);
        ActivityController<MainActivity> controller = start();
        WebSettings settings = webView(controller).getSettings();
        assertTrue(settings.getUseWideViewPort());
        assertFalse(settings.getLoadWithOverviewMode());
        assertEquals(130, settings.getTextZoom());

        RuntimeEnvironment.setFontScale(0.85f);
        // Flipping these settings before the resume checks that the defaults are reapplied on
        // every resume, not only in onCreate.
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(true);
        controller.pause().resume();
        assertTrue(settings.getUseWideViewPort());
        assertFalse(settings.getLoadWithOverviewMode());
        assertEquals(100, settings.getTextZoom());
    }

    @Test
    public void popUpsAreBlocked() {
        WebView webView = webView(start());
        assertFalse(webView.getSettings().supportMultipleWindows());
        assertFalse(webView.getSettings().getJavaScriptCanOpenWindowsAutomatically());
        // Returning false from onCreateWindow means no new window is created even for a
        // user-gesture request.
        assertFalse(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, null));
    }

    @Test
    public void appLinksStayInTheWebViewAndOtherLinksGoToCapacitor() {
        ActivityController<MainActivity> controller = start();
        WebView webView = webView(controller);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(webView, START_URL + "a"));
        assertEquals(START_URL + "a", lastUrl(webView));
        assertTrue(client.shouldOverrideUrlLoading(webView, request(START_URL + "b", true)));
        assertEquals(START_URL + "b", lastUrl(webView));
        // Sub-frame navigations return false, so the WebView loads them itself without a new
        // top-level URL.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(START_URL + "frame", false)));

        // http differs from the https start URL, so this same-host link counts as external and
        // fires an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://webapp.example/a"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(controller.get()).getNextStartedActivity().getAction());
        for (String url : new String[] {"http://webapp.example/a", "https://elsewhere.example/", "mailto:info@webapp.example"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(url, true)));
            // External links leave the last loaded URL unchanged; the started intent carries the
            // link as its data.
            assertEquals(START_URL + "b", lastUrl(webView));
            assertEquals(url, shadowOf(controller.get()).getNextStartedActivity().getDataString());
        }
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Every call other than getUrl returns mainFrame, so only boolean getters such as
        // isForMainFrame can be queried on this request.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    private static void resumeOn(ActivityController<MainActivity> controller, String url, String pageState) {
        webView(controller).loadUrl(url);
        controller.pause().resume();
        // 1400 ms lets the delayed page check run; the state is then delivered as its JavaScript
        // result, quoted as a JSON string.
        idle(1400);
        shadowOf(webView(controller)).getLastEvaluatedJavascriptCallback().onReceiveValue(pageState);
    }

    @Test
    public void resumeRecoversABlankPageOnceWithinThreeSeconds() {
        ActivityController<MainActivity> controller = start();
        WebView webView = webView(controller);
        idle(1400);
        webView.loadUrl("about:blank");
        controller.pause().resume();
        // At 1399 ms nothing has been reloaded yet; one more millisecond reaches the 1400 ms
        // delay.
        idle(1399);
        assertEquals("about:blank", lastUrl(webView));
        idle(1);
        assertEquals(START_URL, lastUrl(webView));

        String page = "https://webapp.example/page";
        resumeOn(controller, page, "\"complete|3\"");
        assertEquals(page, lastUrl(webView));
        resumeOn(controller, page, "\"complete|0\"");
        assertEquals(START_URL, lastUrl(webView));
        // Each resumeOn advances 1400 ms, so this reload would come 1400 ms after the previous one
        // and is skipped; after idle(3000) the gap is 4400 ms and recovery runs again.
        resumeOn(controller, page, "\"complete|0\"");
        assertEquals(page, lastUrl(webView));
        idle(3000);
        resumeOn(controller, page, "\"complete|0\"");
        assertEquals(START_URL, lastUrl(webView));
    }
}
