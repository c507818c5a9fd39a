/*
 * Hosts a web-based tracking workspace in a WebView. On create it reads the saved user name,
 * password and service address from shared preferences and builds a form-encoded login body. A
 * background thread probes the mobile login address, then the UI thread posts the body to it, or
 * to Login.aspx if the probe fails. A custom WebViewClient blocks touches until four seconds after
 * each page finishes and returns to LoginActivity when the loaded address looks like a home,
 * default or not-found page. On a main-frame failure it swaps in a plain client showing a bundled
 * error image. A circular floating menu offers exit, logout, a keep-screen-on toggle and refresh,
 * and activity overrides close it on outside touches, configuration changes and a soft keyboard.
 */
package com.lansanor.Activities.Activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lansanor.Activities.BroadCastService.SystemConfigCheck;
import com.lansanor.Activities.R;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;

import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.util.EncodingUtils;

public class TrackingWorkspaceActivity extends AppCompatActivity {

    WebView trackingWebView;
    private ProgressBar progressBar;

    /**
     * webViewClient drives the live session, while errorWebViewClient is a plain client installed
     * whenever the error image is shown, so the logout checks and error toasts do not fire for the
     * local asset.
     */
    WebViewClient webViewClient;
    WebViewClient errorWebViewClient;

    /**
     * Both stay empty when no settings are stored, and url is rewritten by the probe thread before
     * the UI thread posts to it.
     */
    String postData="";
    String url="";

    /**
     * Its tag holds "screenon" or "screenoff" and is the state the toggle click handler reads to
     * decide which way to flip.
     */
    ImageView screenicon;

    FloatingActionButton actionButton;
    FloatingActionMenu actionMenu;


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cookies are removed on destroy so the next launch does not reuse the old server session.
        clearSession();
    }
    
    private void clearSession(){
        //Delete cookies

        CookieManager cookieManager = CookieManager.getInstance();
        // Removes every cookie in the app's shared WebView cookie store, not only those of this
        // service.
        cookieManager.removeAllCookie();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tracking_workspace);

       SharedPreferences sharedPref = this.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        String userName = sharedPref.getString(getString(R.string.settingsUserName), "");
        String userPass = sharedPref.getString(getString(R.string.settingsPassword), "");
        String wcfUri = sharedPref.getString(getString(R.string.settingsServiceUri),"");

        if(!userName.isEmpty() || !userPass.isEmpty() || !wcfUri.isEmpty())
        {
            postData="username="+ Uri.encode(userName) +"&password="+ Uri.encode(userPass) ;
            url= wcfUri + "/Login/Mobile";
        }

        trackingWebView = findViewById(R.id.trackingWebV);
        trackingWebView.getSettings().setJavaScriptEnabled(true);

        // Cookies are cleared before the first request so the login post is not sent along with an
        // earlier session.
        clearSession();
        //Setting scrollbars to invisible
        trackingWebView.setVerticalScrollBarEnabled(false);
        trackingWebView.setHorizontalScrollBarEnabled(false);

        trackingWebView.playSoundEffect(View.SOUND_EFFECTS_ENABLED);

        //Zoom out
        trackingWebView.getSettings().setLoadWithOverviewMode(true);
        // Together these lay the page out at its declared viewport width and zoom out so the whole
        // width fits the screen.
        trackingWebView.getSettings().setUseWideViewPort(true);

        //Clearing Cache
        trackingWebView.clearCache(true);
        trackingWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        //Enabling Local Storage
        trackingWebView.getSettings().setDomStorageEnabled(true);

        //Block touches until the page has finished loading
        final View.OnTouchListener touchListener = new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        };
        // Returning true consumes every touch, so the page gets no input until onPageFinished's
        // delayed task installs a listener that returns false.
        trackingWebView.setOnTouchListener(touchListener);

        progressBar = findViewById(R.id.loadProgressBar);
        // The bar stays visible until that delayed task runs or an error path hides it.
        progressBar.setVisibility(View.VISIBLE);

        trackingWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        errorWebViewClient = new WebViewClient();

        webViewClient = new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failures of sub-resources such as images or scripts are ignored, and only a
                // failed top-level page switches to the error image.
                if(!request.isForMainFrame())
                    return;

                // The client is swapped before the asset loads so this callback and the logout
                // checks in onPageFinished do not run again for the error image.
                trackingWebView.setWebViewClient(errorWebViewClient);
                trackingWebView.loadUrl("file:///android_asset/connectionerrorback.jpg");
                progressBar.setVisibility(View.GONE);

                super.onReceivedError(view, request, error);
                Toast.makeText(TrackingWorkspaceActivity.this, "Server Error!", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url){

                // The Handler is created on the UI thread where onPageFinished runs. After 4000 ms
                // touches are released and the bar hidden, and every finished page schedules one
                // such task.
                new Handler().postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        trackingWebView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return false;
                            }
                        });
                        progressBar.setVisibility(View.GONE);
                    }
                }, 4000L);

                // With a network present, an address containing home.aspx, default.aspx or
                // notfoundaction in any letter case clears the saved credentials and returns to
                // LoginActivity; for example .../Default.aspx?x=1 matches after lowercasing.
                if(SystemConfigCheck.isNetworkConnected(TrackingWorkspaceActivity.this))
                {
                    if (url.toLowerCase().contains("home.aspx") || url.toLowerCase().contains("default.aspx"))
                    {
                        doLogout();
                    }
                    if(url.toLowerCase().contains("notfoundaction")) {
                        doLogout();
                    }
                }
                else
                {
                    Toast.makeText(TrackingWorkspaceActivity.this, "Network Error!", Toast.LENGTH_LONG).show();
                }
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Only addresses containing trackingworkspace are loaded in this WebView; since
                // true is returned for every address, any other navigation is not carried out.
                if (url.toLowerCase().contains("trackingworkspace"))
                {
                    view.loadUrl(url);
                }

                return true;
            }
        };

        // The probe runs on its own thread because getConnectionStatus does blocking network I/O.
        if(SystemConfigCheck.isNetworkConnected(TrackingWorkspaceActivity.this))
        {
            //Fall back to the login page if the mobile login endpoint is not reachable
            Thread thread = new Thread(){
                @Override
                public void run(){
                    try {
                        // Connect timeout is 2000 ms and read timeout 10000 ms. Any status other
                        // than 200, or any exception such as a timeout or malformed address, sends
                        // the login to Login.aspx instead.
                        boolean isavailable=getConnectionStatus(url,2000,10000);

                        if (!isavailable) {
                            url=wcfUri +"/Login.aspx";
                        }
                    } catch (Exception e1) {
                        url=wcfUri +"/Login.aspx";
                        e1.printStackTrace();
                    }
                    // WebView calls must happen on the UI thread, so the post is handed back
                    // there; the isFinishing check skips it if the activity is closing by then.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(isFinishing())
                                return;
                            trackingWebView.setWebViewClient(webViewClient);
                            // postUrl sends these bytes as the body of a POST to whichever address
                            // the probe settled on.
                            trackingWebView.postUrl(url, EncodingUtils.getBytes(postData, "BASE64"));
                        }
                    });
                }
            };
            thread.start();
        }
        else{
            // With no network the error image is shown at once and the progress bar is hidden.
            trackingWebView.setWebViewClient(errorWebViewClient);
            trackingWebView.loadUrl("file:///android_asset/connectionerrorback.jpg");
            progressBar.setVisibility(View.GONE);
        }

        ImageView icon = new ImageView(this); // Create an icon
        icon.setImageResource(R.drawable.thindark);

        // The toggle is 23 dp wide and 46 dp tall, converted for the current density; at density
        // 2.0 that is 46 by 92 px.
        final int toggle_size=dpToPixel(23);
        final int toggle_height=dpToPixel(46);
        actionButton = new FloatingActionButton.Builder(this)
                .setBackgroundDrawable(R.drawable.menuarrow)
                .setPosition(FloatingActionButton.POSITION_LEFT_CENTER)
                .setLayoutParams(new FloatingActionButton.LayoutParams(toggle_size,toggle_height))
                .build();

        // One builder is reused, and each build() takes the content view set just before it, so
        // setContentView must precede every build.
        SubActionButton.Builder itemBuilder = new SubActionButton.Builder(this);
        final int item_size= dpToPixel(50);
        itemBuilder.setLayoutParams(new FrameLayout.LayoutParams(item_size, item_size));

        ImageView refreshicon = new ImageView(this); // Create an icon
        refreshicon.setImageResource(R.drawable.refreshicon);

        SubActionButton refreshItem = itemBuilder.setContentView(refreshicon).build();

        ImageView logouticon = new ImageView(this); // Create an icon
        logouticon.setImageResource(R.drawable.logouticon);

        SubActionButton logoutItem = itemBuilder.setContentView(logouticon).build();

        screenicon = new ImageView(this); // Create an icon
        // Restores the saved keep-screen-on choice; the window flag and the icon tag are set
        // together so the toggle handler starts from the matching state.
        if(sharedPref.getBoolean(getString(R.string.settingsscreenon),false)==true)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            screenicon.setImageResource(R.drawable.keepscreenon);
            screenicon.setTag("screenon");
        }
        else
        {
            screenicon.setImageResource(R.drawable.screenoff);
            screenicon.setTag("screenoff");
        }

        ImageView exiticon = new ImageView(this); // Create an icon
        exiticon.setImageResource(R.drawable.exiticon);

        SubActionButton exitItem = itemBuilder.setContentView(exiticon).build();

        SubActionButton screenItem = itemBuilder.setContentView(screenicon).build();

        screenItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The window flag, icon, tag and stored preference are flipped in step, and commit
                // writes the preference synchronously.
                SharedPreferences.Editor editor = sharedPref.edit();
                if(screenicon.getTag()!=null && screenicon.getTag().toString().equals("screenon"))
                {
                    screenicon.setImageResource(R.drawable.screenoff);
                    screenicon.setTag("screenoff");

                    editor.putBoolean(getString(R.string.settingsscreenon),false);

                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    Toast.makeText(TrackingWorkspaceActivity.this,"Screen always on is deactivated",Toast.LENGTH_LONG).show();
                }
                else
                {
                    screenicon.setImageResource(R.drawable.keepscreenon);
                    screenicon.setTag("screenon");

                    editor.putBoolean(getString(R.string.settingsscreenon),true);

                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    Toast.makeText(TrackingWorkspaceActivity.this,"Screen always on is activated",Toast.LENGTH_LONG).show();
                }
                editor.commit();
            }
        });

        // The menu radius is a fraction of screen width: a tenth in landscape and a fifth in
        // portrait. For example, 1080 px wide in portrait gives a radius of 216 px.
        Point size = new Point();
        Display display = getWindowManager().getDefaultDisplay();
        display.getSize(size);
        int width = size.x;

        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            width /= 10;
        else
            width /= 5;

        // Sub-buttons fan out between 75 and -75 degrees around the left-edge toggle, in the order
        // they are added.
        actionMenu = new FloatingActionMenu.Builder(this)
                .addSubActionView(exitItem)
                .addSubActionView(logoutItem)
                .addSubActionView(screenItem)
                .addSubActionView(refreshItem)
                .attachTo(actionButton)
                .setStartAngle(75)
                .setRadius(width)
                .setEndAngle(-75)
                .build();

        refreshItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Refresh posts the stored login body straight to the tracking workspace page
                // rather than the login address, and blocks touches again until onPageFinished
                // releases them.
                if(SystemConfigCheck.isNetworkConnected(TrackingWorkspaceActivity.this))
                {
                    progressBar.setVisibility(View.VISIBLE);

                    trackingWebView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });

                    // Restores the live client in case an earlier error had installed
                    // errorWebViewClient.
                    trackingWebView.setWebViewClient(webViewClient);

                    String mobileUri = wcfUri + "/FMSOffice2/Pages/TrackingWorkspace.aspx";

                    trackingWebView.postUrl(mobileUri, EncodingUtils.getBytes(postData, "BASE64"));
                }
                else {
                    trackingWebView.setWebViewClient(errorWebViewClient);
                    trackingWebView.loadUrl("file:///android_asset/connectionerrorback.jpg");
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(TrackingWorkspaceActivity.this, "Connection error!", Toast.LENGTH_LONG).show();
                }
                actionMenu.close(true);
            }
        });

        logoutItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(TrackingWorkspaceActivity.this,"Logging Out..",Toast.LENGTH_LONG).show();

                doLogout();
                actionMenu.close(true);
            }
        });

        exitItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exit goes through onBackPressed so it asks for the same confirmation as the back
                // key.
                onBackPressed();
                actionMenu.close(true);
            }
        });

        // The same WebView is looked up again, and its height is compared with the root view's
        // height on each layout pass.
        final View activityRootView = findViewById(R.id.trackingWebV);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    boolean hidden = false;

                    @Override
                    public void onGlobalLayout() {
                        // A gap above 150 dp between the root view and the WebView is taken as the
                        // soft keyboard: the menu closes and the toggle slides 50 px left, then
                        // slides back when the gap shrinks. The hidden flag keeps each animation
                        // from restarting on every layout pass.
                        int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();

                        if (heightDiff > dpToPixel(150)) { // if more than 150 dp, its probably a keyboard...

                            if(actionMenu.isOpen())
                                actionMenu.close(true);
                            if(!hidden)
                                actionButton.animate().translationX(-50);
                            hidden = true;
                        } else {
                            if(hidden)
                                actionButton.animate().translationX(0);
                            hidden = false;
                        }
                    }
                });
    }

    /**
     * Returns true only when a GET to the address answers with status 200, so for example a 404 or
     * 500 returns false. The connection type follows the scheme, both branches apply the same
     * method and timeouts, and I/O failures propagate to the caller as exceptions.
     */
    public boolean getConnectionStatus(String urlString, int connectTimeout, int readTimeout) throws Exception, SocketTimeoutException, SocketException
    {
        URL url = new URL(urlString);
        if(url.getProtocol().toLowerCase().equals("https"))
        {
            HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.connect();

            int code = connection.getResponseCode();
            connection.disconnect();
            return code == 200;
        }
        else
        {
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.connect();

            int code = connection.getResponseCode();
            connection.disconnect();
            return code == 200;
        }
    }

    private int dpToPixel(int dp)
    {
        // Converts dp to pixels with the display density and truncates the result; for example,
        // 150 dp at density 2.75 gives 412 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        // Any open menu is closed when the configuration changes, so it is not left showing across
        // the new layout.
        if(actionMenu.isOpen())
        {
            actionMenu.close(true);
        }
        super.onConfigurationChanged(config);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // While the menu is open, touches outside a box around the toggle centre close it and are
        // consumed, while touches inside pass on normally. The half-width is 1.5 times the radius,
        // plus a quarter more downward: radius 216 gives 324, so the box spans the centre ±324
        // horizontally and from -324 to +405 vertically.
        if(actionMenu.isOpen())
        {
            int radius = actionMenu.getRadius();
            int expandedSize = radius + radius/2;
            Point p = actionMenu.getActionViewCenter();
            Rect menuArea = new Rect(p.x - expandedSize,p.y - expandedSize,p.x + expandedSize,p.y + expandedSize + expandedSize/4);
            if(menuArea.contains((int)event.getX(),(int)event.getY()))
                return super.dispatchTouchEvent(event);
            else
            {
                actionMenu.close(true);
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key toggles the menu and is consumed, and other keys get the default
        // handling.
        if(keyCode==KeyEvent.KEYCODE_MENU) {
            if (actionMenu.isOpen())
                actionMenu.close(true);
            else
                actionMenu.open(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Credentials are cleared before LoginActivity starts, and finish removes this activity so
     * back does not return to it.
     */
    private  void doLogout(){

        removeLoginSettings();

        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);

        finish();
    }

    private void removeLoginSettings(){

        SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // The user name and password are overwritten with empty strings and the saved flag is set
        // false, while the service address is kept.
        editor.putBoolean(getString(R.string.settingssaved),false);
        editor.putString(getString(R.string.settingsUserName),"");
        editor.putString(getString(R.string.settingsPassword),"");

        editor.commit();
    }

    @Override
    public void onBackPressed() {
        // Back always asks first, and the dialog cannot be cancelled by tapping outside or
        // pressing back. Yes finishes the activity and No just closes the dialog.
        new AlertDialog.Builder(this).setMessage("Are you sure you want to exit?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                finish();
            }
        }).setNegativeButton("No", null).show();
    }

}
