/*
 * Exposes ad events to the page's JavaScript, since every public method except closebyUser,
 * getRInterActiveJSCallback and setBridgeName carries @JavascriptInterface. Most of these pass the
 * event on to the WebBrowserListener given at construction and skip it when that listener is null.
 * onH5GameClose goes to the activity callback instead, and getBaseInof answers the page's value
 * lookups. closebyUser, which the activity calls on destroy, reports the close and drops this ad's
 * entries from both InteractiveAdRegistry maps.
 */
package com.alrebex.core.interactivead.javascript;

import android.webkit.JavascriptInterface;

import com.alrebex.Const;
import com.alrebex.adlibrary.web.javascript.JavaScriptBridge;
import com.alrebex.cache.database.repository.RequestTimesProvider;
import com.alrebex.core.interactivead.InteractiveAdRegistry;
import com.alrebex.core.interactivead.listener.BrowserActivityCallback;
import com.alrebex.core.interactivead.listener.WebBrowserListener;
import com.alrebex.rcommonlib.utils.RXLogUtil;
import com.alrebex.tools.BaseInfoProvider;

public class RInterActiveJavaScriptInterface extends JavaScriptBridge {

    /**
     * May be null when the registry held no listener for the unique id; every use checks for null.
     */
    private WebBrowserListener mWebBrowserListener;
    private BrowserActivityCallback mBrowserActivityCallback;
    private String mUnitid = "";
    private String mUniquelyId = "";

    public RInterActiveJavaScriptInterface(String unitId, String uniquelyId, WebBrowserListener listener,
                                           BrowserActivityCallback activityCallback) {
        this.mUnitid = unitId;
        this.mWebBrowserListener = listener;
        this.mUniquelyId = uniquelyId;
        this.mBrowserActivityCallback = activityCallback;
    }

    /**
     * The listener hears about the close first. Then the two registry entries are dropped, keyed
     * by unique id and by unit id, so a later getBaseInof lookup of session_id returns null.
     */
    public void closebyUser() {
        if (mWebBrowserListener != null) {
            mWebBrowserListener.onAdClosed();
        }
        InteractiveAdRegistry.listenerMap.remove(mUniquelyId);
        InteractiveAdRegistry.sessionIdMap.remove(mUnitid);
    }

    @JavascriptInterface
    public void onInteractiveShowSuccess() {
        if (mWebBrowserListener != null) {
            mWebBrowserListener.onInteractiveShowSuccess();
        }
    }

    @JavascriptInterface
    public void onInteractiveShowFailed(String message) {
        if (mWebBrowserListener != null) {
            mWebBrowserListener.onInteractiveShowFailed(message);
        }
    }

    /**
     * The unit id comes from the page and may differ from mUnitid.
     */
    @JavascriptInterface
    public void onPlayMaxTimes(String unitId, int maxTimes) {
        RXLogUtil.INSTANCE.d("onPlayMaxTimes: " + unitId + "==>" + maxTimes, "Roulax_Interactive");
        if (mWebBrowserListener != null) {
            mWebBrowserListener.onPlayMaxTimes(unitId, maxTimes);
        }
    }

    /**
     * Lets the activity report web view load events straight to the listener, bypassing
     * JavaScript.
     */
    public WebBrowserListener getRInterActiveJSCallback() {
        return mWebBrowserListener;
    }




    /**
     * Checks keys in order: the base-info map first (exact key, so it wins over the names below),
     * then unit_id, session_id and req_times, all case-insensitive. For example, "UNIT_ID" returns
     * mUnitid unless the map holds that exact key. session_id can return null when no session is
     * stored for the unit. Unknown names and any exception return "".
     */
    @JavascriptInterface
    public String getBaseInof(String name) {
        try {
            if (BaseInfoProvider.INSTANCE.getBaseInfoMap().containsKey(name)) {
                return BaseInfoProvider.INSTANCE.getBaseInfoMap().get(name).toString();
            }
            if ("unit_id".equalsIgnoreCase(name)) {
                return mUnitid;
            }
            if ("session_id".equalsIgnoreCase(name)) {
                return InteractiveAdRegistry.sessionIdMap.get(mUnitid);
            }
            return "req_times".equalsIgnoreCase(name) ? String.valueOf(RequestTimesProvider.INSTANCE.getRequestTimes(this.mUnitid)) : "";
        } catch (Exception e) {
            if (Const.DebugFlags.debug) {
                e.printStackTrace();
            }
            return "";
        }
    }

    @JavascriptInterface
    public void onEvent(final String adId, final String event) {
    }


    @JavascriptInterface
    public void onRewarded() {
        if (mWebBrowserListener != null) {
            mWebBrowserListener.onRewarded();
        }
    }

    @JavascriptInterface
    public void onClickInteractive() {
        if (mWebBrowserListener != null) {
            mWebBrowserListener.onClickInteractive();
        }
    }

    @JavascriptInterface
    public void onAdSelectShowSuccess(int layerId) {
        if (mWebBrowserListener != null) {
            mWebBrowserListener.onAdSelectShowSuccess(layerId);
        }
    }

    @JavascriptInterface
    public void onAdSelected(String layerId, String iconId, String resources,
                             int resourceType, String previewImgUrl, String clickUrl, String pre) {
        if (mWebBrowserListener != null) {
            mWebBrowserListener.onAdSelected(
                    layerId, iconId, resources, resourceType, previewImgUrl, clickUrl, pre
            );
        }
    }

    @JavascriptInterface
    public void onProgress(int progress) {
        if (mWebBrowserListener != null) {
            mWebBrowserListener.onProgress(progress);
        }
    }

    /**
     * Only logs; no listener is told.
     */
    @JavascriptInterface
    public void onH5AdLoaded(int code) {
        RXLogUtil.INSTANCE.d("onH5Loaded: " + code, "Roulax_Interactive");
    }

    /**
     * Only logs; nothing is forwarded.
     */
    @JavascriptInterface
    public void onH5Init() {
        RXLogUtil.INSTANCE.d("onH5Init", "Roulax_Interactive");
    }

    /**
     * The name reported to JavaScriptBridge for this bridge.
     */
    @Override
    public String setBridgeName() {
        return "_radsdk_inner_bridge_kit";
    }

    @JavascriptInterface
    public void onH5PageLoadStart() {
        if (this.mWebBrowserListener != null) {
            this.mWebBrowserListener.onH5PageLoadStart();
        }
    }

    /**
     * Sent to the activity, not to the ad listener, because the activity decides whether to go
     * back or finish.
     */
    @JavascriptInterface
    public void onH5GameClose(String gameId, int closeType) {
        if (this.mBrowserActivityCallback != null) {
            this.mBrowserActivityCallback.onGameClose(gameId, closeType);
        }
    }

    @JavascriptInterface
    public void onH5PageLoadSuccess() {
        if (this.mWebBrowserListener != null) {
            this.mWebBrowserListener.onH5PageLoadSuccess();
        }
    }

    @JavascriptInterface
    public void onH5PageLoadFailed(String errMsg) {
        if (this.mWebBrowserListener != null) {
            this.mWebBrowserListener.onH5PageLoadFailed(errMsg);
        }
    }
}
