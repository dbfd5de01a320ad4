/*
 * Shows an interactive ad page full screen in a web view and reports how the page loads to the
 * listener registered for that ad. onCreate reads the URL and two ids from the intent, builds the
 * JavaScript bridge around the listener stored in InteractiveAdRegistry under the unique id, and
 * attaches this activity as the web view's chrome and client listener. A 30-second timer closes
 * the activity unless onProgressChanged reaches its finished branch first and cancels it.
 * onDestroy reports the close through the bridge and hands the web view back to WebViewManager.
 */
package com.alrebex.core.interactivead.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alrebex.adlibrary.web.javascript.JavaScriptBridge;
import com.alrebex.adlibrary.web.listener.WebChromeClientListener;
import com.alrebex.adlibrary.web.listener.LocalWebViewClientListener;
import com.alrebex.adlibrary.web.webview.RBaseWebView;
import com.alrebex.adlibrary.web.WebViewManager;
import com.alrebex.core.interactivead.InteractiveAdRegistry;
import com.alrebex.core.interactivead.javascript.RInterActiveJavaScriptInterface;
import com.alrebex.core.interactivead.listener.BrowserActivityCallback;
import com.alrebex.open.R;
import com.alrebex.rcommonlib.tools.TimerUtil;
import com.alrebex.track.EventTracker;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class RXBrowserActivity extends Activity implements WebChromeClientListener,
        LocalWebViewClientListener, BrowserActivityCallback {

    public static final String PARAM_URL_KEY = "param_url";
    public static final String UNIQUELY_ID_KEY = "uniquely_id";
    public static final String UNIT_ID_KEY = "unityid";


    private RBaseWebView webView;
    private JavaScriptBridge jsInterface;
    /**
     * One shared instance, so that removeCallbacks in onProgressChanged and onDestroy cancels the
     * exact task that onCreate posted.
     */
    private Runnable finishTask = this::finish;
    /**
     * Bound to the main looper, so the timeout's finish runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private String unitId = "";
    private String uniquelyId = "";

    private String[] requiredPermissions = new String[]{
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.INTERNET,
    };
    /**
     * Set in onCreate from hasPermissions and overwritten when the request with code 100110
     * returns.
     */
    boolean permissionsGranted = false;

    /**
     * Once true it stays true, so any later progress value, however low, takes the hide branch.
     */
    private Boolean pageFinished = false;
    /**
     * Guards onWebViewLoadedSuccess so it fires at most once per activity, even if onPageFinished
     * runs again for later navigations.
     */
    private boolean pageLoadNotified = false;

    /**
     * Steps back in the web view's own history and leaves the activity open; onGameClose calls it
     * when the page asks to go back.
     */
    private void goBack() {
        this.webView.getWebView().goBack();
    }

    /**
     * Stops at the first permission not granted; an empty array yields true.
     */
    private boolean hasPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onConsoleMessage(ConsoleMessage consoleMessage) {

    }
    @Override
    public void onPageCommitVisible(WebView view, String url) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Example: with pageFinished false, progress 50 shows the bar. Progress 99 or more hides it,
     * cancels the 30-second close and sets pageFinished. After that, even progress 30 keeps the
     * bar hidden.
     */
    @Override
    public void onProgressChanged(WebView webView, int progress) {
        this.webView.setProgress(progress);
        if (!this.pageFinished && progress < 99) {
            this.webView.showProgress();
        } else {
            this.webView.hideProgress();
            this.handler.removeCallbacks(this.finishTask);
            this.pageFinished = true;
        }
        if (progress >= 80) {
            new Random().nextInt(15);
            this.webView.setProgress(progress);
        }
    }


    /**
     * Reported only on API 23 and up, where WebResourceError's getters exist. A missing request,
     * URL or error falls back to "" and code 0.
     */
    @Override
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        if (((RInterActiveJavaScriptInterface) this.jsInterface).getRInterActiveJSCallback() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String uri = webResourceRequest != null && webResourceRequest.getUrl() != null ? webResourceRequest.getUrl().toString() : "";
            int errorCode = 0;
            String description = "";
            if (webResourceError != null) {
                errorCode = webResourceError.getErrorCode();
                if (webResourceError.getDescription() != null) {
                    description = webResourceError.getDescription().toString();
                }
            }
            ((RInterActiveJavaScriptInterface) this.jsInterface).getRInterActiveJSCallback().onWebViewLoadedFailure(uri, errorCode, description);
        }
    }

    /**
     * Shares onWebViewLoadedFailure with network errors and passes the HTTP status where the other
     * path passes a WebView error code; a null response sends 0 and "".
     */
    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        if (((RInterActiveJavaScriptInterface) this.jsInterface).getRInterActiveJSCallback() != null) {
            String uri = webResourceRequest != null && webResourceRequest.getUrl() != null ? webResourceRequest.getUrl().toString() : "";
            int statusCode = 0;
            String reasonPhrase = "";
            if (webResourceResponse != null) {
                statusCode = webResourceResponse.getStatusCode();
                if (webResourceResponse.getReasonPhrase() != null) {
                    reasonPhrase = webResourceResponse.getReasonPhrase();
                }
            }
            ((RInterActiveJavaScriptInterface) this.jsInterface).getRInterActiveJSCallback().onWebViewLoadedFailure(uri, statusCode, reasonPhrase);
        }
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        if (((RInterActiveJavaScriptInterface) this.jsInterface).getRInterActiveJSCallback() != null && !this.pageLoadNotified) {
            this.pageLoadNotified = true;
            ((RInterActiveJavaScriptInterface) this.jsInterface).getRInterActiveJSCallback().onWebViewLoadedSuccess(url);
        }
    }

    /**
     * Runs on every page start, including later navigations, with no once-only guard.
     */
    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        if (((RInterActiveJavaScriptInterface) this.jsInterface).getRInterActiveJSCallback() != null) {
            ((RInterActiveJavaScriptInterface) this.jsInterface).getRInterActiveJSCallback().onWebViewStart();
        }
    }

    /**
     * closeType 1 logs go_back_or_close=1 and steps back in the web view's history. Any other
     * value logs 0 and closes the activity. The bridge calls this from a JavaScript thread, so
     * goBack is posted to the main thread because web views must be touched there.
     */
    @Override
    public void onGameClose(String gameId, int closeType) {
        Map hashMap = new HashMap();
        hashMap.put("game_id", gameId);
        if (closeType == 1) {
            hashMap.put("go_back_or_close", 1);
            EventTracker.Tracker.getInstance().trackEvent("rx_h5_game_call_close_webview", hashMap);
            TimerUtil.runOnMainThread(() -> {
                goBack();
            });
            return;
        }
        hashMap.put("go_back_or_close", 0);
        EventTracker.Tracker.getInstance().trackEvent("rx_h5_game_call_close_webview", hashMap);
        finish();
    }

    /**
     * A null or empty URL finishes the activity before any view or bridge exists; jsInterface then
     * stays null, and onDestroy only cancels the timer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String url = intent.getStringExtra(PARAM_URL_KEY);
        unitId = intent.getStringExtra(UNIT_ID_KEY);
        uniquelyId = intent.getStringExtra(UNIQUELY_ID_KEY);

        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        permissionsGranted = hasPermissions(requiredPermissions);
        if (permissionsGranted) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_NETWORK_STATE}, 100110);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Must come before setContentView, which fixes the window's features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.roulax_activity_layout_webview);
        RelativeLayout layout = findViewById(R.id.roulax_webview_container);
        // The registry may hold no listener for uniquelyId; the bridge's methods and the load
        // callbacks here then skip reporting.
        jsInterface = new RInterActiveJavaScriptInterface(unitId, uniquelyId,
                InteractiveAdRegistry.listenerMap.get(uniquelyId), this);
        // Comes from WebViewManager and is handed back through recycleWebView in onDestroy.
        webView = WebViewManager.INSTANCE.createWebView(url);
        webView.addChromeListener(this);
        webView.addClientListener(this);
        webView.addJavaScriptInterface(jsInterface);
        layout.addView(webView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        webView.show();
        // Close the page if loading has not completed within 30 seconds
        handler.postDelayed(finishTask, 30000L);
    }

    /**
     * The timer is cancelled before the null check, so an early exit from onCreate still leaves no
     * pending finish.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(finishTask);
        if (jsInterface == null) {
            return;
        }
        ((RInterActiveJavaScriptInterface) jsInterface).closebyUser();
        WebViewManager.INSTANCE.recycleWebView(webView);
    }

    /**
     * The back key is consumed, so it never reaches onBackPressed. The page closes only through
     * onGameClose or the 30-second timeout.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Any denied entry sets the flag false and stops the loop; codes other than 100110 leave it
     * unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 100110) {
            permissionsGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted = false;
                    return;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
