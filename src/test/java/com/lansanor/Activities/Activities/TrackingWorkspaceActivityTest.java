/*
 * Robolectric tests that drive TrackingWorkspaceActivity against a local HTTP server. Each test
 * signs in through shared preferences, starts the activity and waits for its login probe to
 * finish. It then checks, through the PostingWebView shadow, which URL and form data the web view
 * received. The tests also cover page errors, touch blocking, the floating action menu,
 * keep-screen-on, sign-out, exit confirmation and cookie clearing. The helpers share the
 * controller, activity and server fields, so each test must call start() before using web(),
 * clickItem() or the assert helpers.
 */
package com.lansanor.Activities.Activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lansanor.Activities.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class TrackingWorkspaceActivityTest {

    /**
     * Uses the same preference file as LoginActivity, so values written here are what the activity
     * reads as the signed-in user.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs =
            app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    private HttpServer server;
    private String address;
    private ActivityController<TrackingWorkspaceActivity> controller;
    private TrackingWorkspaceActivity activity;

    @Before
    public void signIn() throws Exception {
        // Port 0 lets the system choose a free loopback port, and the chosen port is read back
        // into address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /Login/Mobile answers 200 and every other path gets 404. A length of -1 sends
            // no body, so the probe sees only the status code.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/Login/Mobile") ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
        address = "http://127.0.0.1:" + server.getAddress().getPort();
        prefs.edit().putString("settingsUserName", "driver").putString("settingsPassword", "secret")
                .putString("settingsServiceUri", address).putBoolean("settingssaved", true).commit();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private PostingWebView start() {
        controller = Robolectric.buildActivity(TrackingWorkspaceActivity.class).setup();
        activity = controller.get();
        return awaitProbe();
    }

    /**
     * Pumps the main looper until the web view has a WebViewClient, which these tests treat as the
     * sign that the probe has finished. It gives up after 15 seconds, and returns the shadow
     * either way.
     */
    private PostingWebView awaitProbe() {
        long deadline = System.currentTimeMillis() + 15000;
        do {
            idle(0);
        } while (web().getWebViewClient() == null && System.currentTimeMillis() < deadline);
        return web();
    }

    private PostingWebView web() {
        // Returns the PostingWebView shadow registered in @Config, which records the posted URL
        // and data and the last loaded URL.
        return Shadow.extract(activity.trackingWebView);
    }

    private static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void goOffline() {
        // With no active network info, the shadow ConnectivityManager reports the device as
        // offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private void clickItem(int index) {
        // In these tests the sub-action items are indexed as 0 exit, 1 log out, 2 keep screen on
        // and 3 refresh. Idling afterwards lets any posted UI work run before the asserts.
        activity.actionMenu.getSubActionItems().get(index).view.performClick();
        idle(0);
    }

    private void assertErrorShown(String toast) {
        assertEquals("file:///android_asset/connectionerrorback.jpg", web().getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.loadProgressBar).getVisibility());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void postsCredentialsToMobileLoginWhenItAnswers() {
        // The characters &, =, + and % must be form-encoded, so se&cret=1+% becomes
        // se%26cret%3D1%2B%25 in the posted body.
        prefs.edit().putString("settingsPassword", "se&cret=1+%").commit();
        PostingWebView web = start();

        assertEquals(address + "/Login/Mobile", web.postedUrl);
        assertEquals("username=driver&password=se%26cret%3D1%2B%25", web.postedData);
    }

    @Test
    public void fallsBackToLoginPageOnOtherAnswerOrNone() throws Exception {
        // /old/Login/Mobile gets a 404 from the server, so the activity falls back to posting to
        // the old Login.aspx page under the same base.
        prefs.edit().putString("settingsServiceUri", address + "/old").commit();
        assertEquals(address + "/old/Login.aspx", start().postedUrl);

        // A value that is not a URL cannot be probed at all, and the fallback simply appends
        // /Login.aspx to it.
        prefs.edit().putString("settingsServiceUri", "no address").commit();
        assertEquals("no address/Login.aspx", start().postedUrl);

        // This socket accepts no connections, so the probe stays pending and nothing has been
        // posted yet. Once try-with-resources closes the socket, the probe fails and awaitProbe
        // sees the fallback post.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            prefs.edit().putString("settingsServiceUri", "http://127.0.0.1:" + silent.getLocalPort()).commit();
            activity = Robolectric.buildActivity(TrackingWorkspaceActivity.class).setup().get();
            assertNull(web().postedUrl);
        }
        assertTrue(awaitProbe().postedUrl.endsWith("/Login.aspx"));
    }

    @Test
    public void startWithoutNetworkShowsErrorImage() {
        goOffline();

        assertNull(start().postedUrl);
        assertErrorShown(null);
    }

    @Test
    public void pageErrorShowsErrorImageAndToast() {
        WebViewClient client = start().getWebViewClient();
        // A failure on a sub-resource request must be ignored, so nothing is loaded into the view.
        client.onReceivedError(activity.trackingWebView, request(false), null);
        assertNull(web().getLastLoadedUrl());

        client.onReceivedError(activity.trackingWebView, request(true), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            @Override
            public CharSequence getDescription() {
                return "refused";
            }
        });
        assertErrorShown("Server Error!");
    }

    private WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(address) : mainFrame);
    }

    @Test
    public void finishedPageTakesTouchesAfterFourSecondsAndWarnsWhenOffline() {
        start().getWebViewClient().onPageFinished(activity.trackingWebView, address + "/TrackingWorkspace.aspx");
        View progress = activity.findViewById(R.id.loadProgressBar);

        // The view stays blocked with the spinner up at 3900 ms. After 100 ms more, at 4000 ms in
        // total, touches pass through and the spinner is gone.
        idle(3900);
        assertTrue(touchIsBlocked());
        assertEquals(View.VISIBLE, progress.getVisibility());
        idle(100);
        assertFalse(touchIsBlocked());
        assertEquals(View.GONE, progress.getVisibility());

        goOffline();
        // Finishing a page while offline warns with a toast, and the assert that follows shows it
        // does not sign out even though the page is Home.aspx.
        web().getWebViewClient().onPageFinished(activity.trackingWebView, address + "/Home.aspx");
        assertEquals("Network Error!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    private boolean touchIsBlocked() {
        View view = activity.trackingWebView;
        // onTouch returning true means the listener consumed the event, so the web view never saw
        // the touch.
        return shadowOf(view).getOnTouchListener().onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
    }

    @Test
    public void homePageSignsOut() {
        start().getWebViewClient().onPageFinished(activity.trackingWebView, address + "/Home.aspx");

        assertSignedOut();
    }

    private void assertSignedOut() {
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertFalse(prefs.getBoolean("settingssaved", true));
        // Concatenating both values checks that each was reset to an empty string, because a
        // removed key would read as null and produce the text null.
        assertEquals("", prefs.getString("settingsUserName", null) + prefs.getString("settingsPassword", null));
        // The service address survives sign-out so the login form can prefill it.
        assertEquals(address, prefs.getString("settingsServiceUri", null));
    }

    @Test
    public void onlyTrackingWorkspaceLinksLoadInTheView() {
        WebViewClient client = start().getWebViewClient();

        // A URL outside the tracking workspace returns true and loads nothing in the view.
        assertTrue(client.shouldOverrideUrlLoading(activity.trackingWebView, "http://elsewhere.example/page"));
        assertNull(web().getLastLoadedUrl());
        client.shouldOverrideUrlLoading(activity.trackingWebView, address + "/TrackingWorkspace.aspx");
        assertEquals(address + "/TrackingWorkspace.aspx", web().getLastLoadedUrl());
    }

    @Test
    public void menuOpensAndClosesByKeyTouchOutsideAndRotation() {
        start();
        KeyEvent menuKey = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, menuKey));
        assertTrue(activity.actionMenu.isOpen());
        idle(1000);
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, menuKey);
        assertFalse(activity.actionMenu.isOpen());
        idle(1000);

        activity.actionButton.performClick();
        idle(1000);
        // The test treats this touch point as outside the open menu: the event is consumed and the
        // menu closes.
        assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 310, 460, 0)));
        assertFalse(activity.actionMenu.isOpen());
        idle(1000);

        activity.actionMenu.open(false);
        // Switching to landscape while the menu is open must close it. assertSame shows the
        // activity handles the change itself instead of being recreated.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertSame(activity, controller.get());
        assertFalse(activity.actionMenu.isOpen());
    }

    @Test
    public void keyboardClosesMenuAndSlidesButtonAside() {
        start();
        activity.actionMenu.open(false);

        // Shrinking the web view to 100 px stands in for the soft keyboard taking the space. The
        // layout pass closes the menu and moves the button 50 px to the left.
        activity.trackingWebView.getLayoutParams().height = 100;
        activity.trackingWebView.requestLayout();
        idle(1000);

        assertFalse(activity.actionMenu.isOpen());
        assertEquals(-50f, activity.actionButton.getTranslationX(), 0f);
    }

    @Test
    public void refreshRepostsCredentialsOrShowsConnectionError() {
        start();
        clickItem(3);
        // Refresh re-posts the stored credentials to the FMSOffice2 tracking page rather than
        // reloading the current page.
        assertEquals(address + "/FMSOffice2/Pages/TrackingWorkspace.aspx", web().postedUrl);
        assertEquals("username=driver&password=secret", web().postedData);

        goOffline();
        clickItem(3);
        assertErrorShown("Connection error!");
    }

    @Test
    public void logOutClearsSignInAndOpensLogin() {
        start();
        clickItem(1);

        assertEquals("Logging Out..", ShadowToast.getTextOfLatestToast());
        assertSignedOut();
    }

    @Test
    public void keepScreenOnTogglesAndIsHonouredAtNextStart() {
        start();
        clickItem(2);
        assertTrue(keepsScreenOn());
        assertEquals(R.drawable.keepscreenon, shadowOf(activity.screenicon.getDrawable()).getCreatedFromResId());
        assertTrue(prefs.getBoolean("settingsscreenon", false));
        assertEquals("Screen always on is activated", ShadowToast.getTextOfLatestToast());

        // Builds a new activity, which must read settingsscreenon and restore both the window flag
        // and the screenon icon tag.
        start();
        assertTrue(keepsScreenOn());
        assertEquals("screenon", activity.screenicon.getTag());
        clickItem(2);
        assertFalse(keepsScreenOn());
        assertEquals(R.drawable.screenoff, shadowOf(activity.screenicon.getDrawable()).getCreatedFromResId());
        assertFalse(prefs.getBoolean("settingsscreenon", true));
    }

    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void exitAsksFirstWithYesClosingAndNoStaying() {
        start();
        activity.onBackPressed();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        clickItem(0);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    private static void answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Back and the exit item both show the same confirmation text, and this helper checks it
        // before pressing the chosen button.
        assertEquals("Are you sure you want to exit?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        idle(0);
    }

    @Test
    public void leavingClearsCookies() {
        start();
        CookieManager.getInstance().setCookie(address, "session=1");

        // Driving the full pause, stop and destroy sequence is what must wipe the session cookie
        // set above.
        controller.pause().stop().destroy();
        assertNull(CookieManager.getInstance().getCookie(address));
    }
}
