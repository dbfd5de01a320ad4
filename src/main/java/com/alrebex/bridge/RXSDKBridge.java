/*
 * Exposes static entry points for a Unity game to start the ad SDK and to load, show, hide or
 * destroy splash, banner, native, flow icon, native icon, reward video and interstitial ads, each
 * keyed by ad unit ID. Callers register bridge listeners per unit ID first. Each load or show
 * reads the listener for its unit ID once at the start, wraps the SDK callbacks, logs each event
 * and forwards it with the ad info turned into a string. Loaded splash, flow icon, native icon,
 * reward video and interstitial objects are cached in concurrent maps. Banner and native ads are
 * loaded again on every show and rendered into one shared FrameLayout per kind, laid over the
 * activity's root view. View work is posted to a main-thread Handler, and banners reschedule their
 * own reload through one shared refresh Runnable.
 */
package com.alrebex.bridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alrebex.RXError;
import com.alrebex.RXSDK;
import com.alrebex.SdkCore;
import com.alrebex.out.RXAdInfo;
import com.alrebex.out.RXGameListener;
import com.alrebex.out.RXSdkAd;
import com.alrebex.out.banner.RXBannerAd;
import com.alrebex.out.banner.RXBannerEventListener;
import com.alrebex.out.flowicon.FlowConfig;
import com.alrebex.out.flowicon.RXFlowIconAd;
import com.alrebex.out.flowicon.RXFlowIconEventListener;
import com.alrebex.out.interstitial.RXInterstitialAd;
import com.alrebex.out.interstitial.RXInterstitialEventListener;
import com.alrebex.out.nativead.RXNativeAd;
import com.alrebex.out.nativead.RXNativeEventListener;
import com.alrebex.out.nativeicon.RXNativeIconAd;
import com.alrebex.out.nativeicon.RXNativeIconEventListener;
import com.alrebex.out.reward.RXRewardVideoAd;
import com.alrebex.out.reward.RXRewardVideoEventListener;
import com.alrebex.out.splash.RXSplashAd;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All state is static and process-wide, so a second load or listener for the same unit ID replaces
 * the earlier entry instead of adding another.
 */
public final class RXSDKBridge {
    private static final String TAG = "RXSDKBridge";
    /**
     * Created once in prepareNativeContainer and reused for every native ad; each show detaches
     * and re-adds this same object rather than building a new one.
     */
    @SuppressLint("StaticFieldLeak")
    private static FrameLayout nativeContainer; //原生广告容器对象
    /**
     * Assigned only when the runnable posted by prepareBannerContainer runs on the main thread,
     * and never set back to null here, so once built it serves every later banner.
     */
    @SuppressLint("StaticFieldLeak")
    private static FrameLayout bannerContainer; //banner广告容器对象

    //广告数据，key为广告位ID
    private static final Map<String, RXSplashAd> splashAds = new ConcurrentHashMap<>();
    /**
     * Interstitial and reward video entries are removed when the ad shows or fails to show.
     * Splash, flow icon and native icon entries are never removed here and are replaced only by a
     * later successful load for the same unit ID.
     */
    private static final Map<String, RXFlowIconAd> flowIconAds = new ConcurrentHashMap<>();
    private static final Map<String, RXNativeIconAd> nativeIconAds = new ConcurrentHashMap<>();
    private static final Map<String, RXRewardVideoAd> rewardVideoAds = new ConcurrentHashMap<>();
    private static final Map<String, RXInterstitialAd> interstitialAds = new ConcurrentHashMap<>();

    //监听器，key为广告位ID
    private static final Map<String, RXBridgeSplashListener> splashListeners = new ConcurrentHashMap<>();
    /**
     * Every load and show reads its listener once when it starts, so a listener set after that
     * call does not receive that call's events.
     */
    private static final Map<String, RXBridgeBannerListener> bannerListeners = new ConcurrentHashMap<>();
    private static final Map<String, RXBridgeNativeListener> nativeListeners = new ConcurrentHashMap<>();
    private static final Map<String, RXBridgeFlowIconListener> flowIconListeners = new ConcurrentHashMap<>();
    private static final Map<String, RXBridgeNativeIconListener> nativeIconListeners = new ConcurrentHashMap<>();
    private static final Map<String, RXBridgeRewardVideoListener> rewardVideoListeners = new ConcurrentHashMap<>();
    private static final Map<String, RXBridgeInterstitialListener> interstitialListeners = new ConcurrentHashMap<>();
    /**
     * Game listeners get the raw RXAdInfo object, while the bridge listeners above get only its
     * string form.
     */
    private static final Map<String, RXGameListener> gameListeners = new ConcurrentHashMap<>();
    /**
     * Lazily created by getSdkAd and shared by the splash, flow icon, native icon, reward video
     * and interstitial loads; banner and native loads create a fresh instance on every call
     * instead.
     */
    private static RXSdkAd sdkAd = null;
    /**
     * Bound to the main looper, so container edits and render calls posted here run on the UI
     * thread whichever thread the bridge is called from.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The pending banner reload. showBanner replaces it, and each banner callback removes it
     * before posting it again, which keeps the delay counting from the latest event.
     */
    private static Runnable bannerRefreshTask = null;

    /**
     * Must run on the main thread. Adds the shared container to the first child of the content
     * view, sized width by height in pixels, then moves it with setX and setY, which are relative
     * to that parent. The container must have no parent here, or addView throws.
     */
    private static void addNativeContainer(Activity activity, int width, int height, int x, int y) {
        ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).addView(nativeContainer, new ViewGroup.LayoutParams(width, height));
        nativeContainer.setX(x);
        nativeContainer.setY(y);
    }

    /**
     * Only the first call does anything. Later calls return at once, so the position, width and
     * height of the first showBanner apply to every later banner. This call does not set
     * bannerContainer itself; the posted runnable does.
     */
    private static void prepareBannerContainer(int position, int width, int height) {
        if (bannerContainer != null) {
            return;
        }
        // With no activity the banner load still goes ahead in showBanner, but onRenderSuccess
        // finds no container and drops the view.
        Activity targetActivity = getTargetActivity();
        if (targetActivity == null) {
            Log.i("RXSDKBridge", "RXSDK banner on load error: find no target activity");
            return;
        }
        // The activity is captured now and used later on the main thread.
        mainHandler.post(() -> addBannerContainer(targetActivity, width, height, position));
    }

    // Centers the banner horizontally; position 0 puts it at the top, any other value at the bottom
    private static void addBannerContainer(Activity activity, int width, int height, int position) {
        // Reads the root's current size, so the root must already be laid out; before layout its
        // width and height are zero and the banner lands at a negative offset.
        ViewGroup rootView = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Built from the SDK's context rather than from the activity it is added to.
        bannerContainer = new FrameLayout(SdkCore.getInstance().getContext());
        // Example: a root 1080 wide and a banner 720 wide give x = 180; a root 1920 high and a
        // banner 150 high give bottomY = 1770.
        float x = (rootView.getWidth() - width) / 2.0F;
        float bottomY = rootView.getHeight() - height;
        float y = position == 0 ? 0.0F : bottomY;
        bannerContainer.setX(x);
        bannerContainer.setY(y);
        rootView.addView(bannerContainer, new ViewGroup.LayoutParams(width, height));
    }

    /**
     * Runs as bannerRefreshTask on the main thread and does nothing if the container was never
     * built. The clear is posted before showBanner starts the new load, and the new render is
     * posted only after that load succeeds, so the old view is gone before the new one is added.
     */
    private static void refreshBanner(String unitId, int position, int width, int height, long refreshInterval) {
        if (bannerContainer != null) {
            mainHandler.post(() -> clearBannerContainer());
            showBanner(unitId, position, width, height, refreshInterval);
        }
    }

    /**
     * Called from the native load success callback, possibly off the main thread. destroyNative
     * posts the removal of any previous container, and this method then posts the re-add. Both go
     * to the same main-thread handler and run in that order, so the container has no parent when
     * it is added again.
     */
    private static void prepareNativeContainer(int width, int height, int x, int y) {
        destroyNative();
        Activity targetActivity = getTargetActivity();
        if (targetActivity != null) {
            // Created only once. Size and position come from the layout params and setX and setY,
            // which are applied again on every add, so reusing the object keeps no stale geometry.
            if (nativeContainer == null) {
                nativeContainer = new FrameLayout(SdkCore.getInstance().getContext());
            }
            mainHandler.post(() -> addNativeContainer(targetActivity, width, height, x, y));
        } else {
            // The container stays detached, so a view rendered later is added to a container that
            // is not shown.
            Log.i("RXSDKBridge", "RXSDK native on load error: find no target activity");
        }
    }

    /**
     * Uses a fresh SdkAd for each load, not the shared one. The banner ad object is kept in no
     * map; it lives only through the callbacks below. refreshInterval is captured so that each
     * callback can reschedule the reload.
     */
    private static void loadBanner(String unitId, long refreshInterval) {
        RXBridgeBannerListener rXBridgeBannerListener = bannerListeners.get(unitId);
        RXSDK.INSTANCE.createRXSdkAd().loadBanner(SdkCore.getInstance().getContext(), unitId, 0.0d, new RXSdkAd.RXBannerAdListener() {
            @Override
            public void failure(RXAdInfo rXAdInfo, RXError rXError) {
                Log.i("RXSDKBridge", "RXSDK banner on load error " + rXError);
                // A failed load still schedules bannerRefreshTask, so the banner keeps retrying
                // every refreshInterval milliseconds until the task is removed.
                mainHandler.removeCallbacks(bannerRefreshTask);
                mainHandler.postDelayed(bannerRefreshTask, refreshInterval);
                if (rXBridgeBannerListener != null) {
                    rXBridgeBannerListener.failure(rXAdInfo.getAdInfoString(), rXError.getMsg());
                }
            }

            @Override
            public void success(RXAdInfo rXAdInfo, RXBannerAd rXBannerAd) {
                Log.i("RXSDKBridge", "RXSDK banner on load success");
                // The callbacks below forward the rXAdInfo from this load, not the eventInfo
                // passed with each event.
                rXBannerAd.setRXBannerListener(new RXBannerEventListener() {
                    @Override
                    public void onAdClick(RXAdInfo eventInfo) {
                        Log.i("RXSDKBridge", "RXSDK banner on ad click");
                        if (rXBridgeBannerListener != null) {
                            rXBridgeBannerListener.onAdClick(rXAdInfo.getAdInfoString());
                        }
                    }

                    @Override
                    public void onAdClose(RXAdInfo eventInfo) {
                        Log.i("RXSDKBridge", "RXSDK banner on ad close");
                        // Closing stops the reload cycle. The container and its current view are
                        // not touched here.
                        mainHandler.removeCallbacks(bannerRefreshTask);
                        if (rXBridgeBannerListener != null) {
                            rXBridgeBannerListener.onAdClose(rXAdInfo.getAdInfoString());
                        }
                    }

                    @Override
                    public void onAdShow(RXAdInfo eventInfo) {
                        Log.i("RXSDKBridge", "RXSDK banner on ad show");
                        // Each show restarts the countdown, so the next reload comes
                        // refreshInterval milliseconds after the latest show. Example: with 30000
                        // the banner reloads about 30 seconds after it appears.
                        mainHandler.removeCallbacks(bannerRefreshTask);
                        mainHandler.postDelayed(bannerRefreshTask, refreshInterval);
                        if (rXBridgeBannerListener != null) {
                            rXBridgeBannerListener.onAdShow(rXAdInfo.getAdInfoString());
                        }
                    }

                    @Override
                    public void onRenderFail(RXAdInfo eventInfo, RXError rxError) {
                        Log.i("RXSDKBridge", "RXSDK banner on render fail, error: " + rxError.getMsg());
                        // A render failure is treated like a failed load: the reload is
                        // rescheduled so another banner is tried.
                        mainHandler.removeCallbacks(bannerRefreshTask);
                        mainHandler.postDelayed(bannerRefreshTask, refreshInterval);
                        if (rXBridgeBannerListener != null) {
                            rXBridgeBannerListener.onRenderFail(rXAdInfo.getAdInfoString(), rxError.getMsg());
                        }
                    }

                    @Override
                    public void onRenderSuccess(View view) {
                        Log.i("RXSDKBridge", "RXSDK banner on render success");
                        // The container is null when the posted addBannerContainer has not run yet
                        // or no activity was found. The view is then dropped, but the listener
                        // below is still told that rendering succeeded.
                        if (bannerContainer != null) {
                            bannerContainer.addView(view);
                        }
                        if (rXBridgeBannerListener != null) {
                            rXBridgeBannerListener.onRenderSuccess();
                        }
                    }
                });
                // Read when the load succeeds, not when it starts, unlike the banner listener
                // above.
                RXGameListener rXGameListener = gameListeners.get(unitId);
                rXBannerAd.setRXGameListener(new RXGameListener() {
                    @Override
                    public void onGameShow(RXAdInfo rXAdInfo) {
                        if (rXGameListener != null) {
                            rXGameListener.onGameShow(rXAdInfo);
                        }
                    }

                    @Override
                    public void onGameStart(RXAdInfo rXAdInfo) {
                        if (rXGameListener != null) {
                            rXGameListener.onGameStart(rXAdInfo);
                        }
                    }
                });
                // Success is reported before rendering starts; onRenderSuccess comes later, after
                // the posted render call runs.
                if (rXBridgeBannerListener != null) {
                    rXBridgeBannerListener.success(rXAdInfo.getAdInfoString());
                }
                // Render is posted to the main thread because it produces the view that
                // onRenderSuccess adds to the container.
                mainHandler.post(() -> rXBannerAd.render());
            }
        });
    }

    /**
     * Synchronized so that first calls made at the same time from several threads still create
     * only one shared instance.
     */
    private static synchronized RXSdkAd getSdkAd() {
        if (sdkAd == null) {
            sdkAd = RXSDK.INSTANCE.createRXSdkAd();
        }
        return sdkAd;
    }

    /**
     * Needs a prior successful loadNativeIcon for this unit ID; otherwise it only logs.
     */
    public static void onNativeIconImpression(String unitId) {
        RXNativeIconAd rXNativeIconAd = nativeIconAds.get(unitId);
        if (rXNativeIconAd == null) {
            Log.i("RXSDKBridge", "RXSDK native icon is not ready, please load first");
        } else {
            rXNativeIconAd.onImpression();
        }
    }

    /**
     * Passes the flag straight to the SDK; nothing is stored in the bridge.
     */
    public static void setGDPR(boolean gdprAuth) {
        RXSDK.INSTANCE.setGDPRAuth(gdprAuth);
    }

    /**
     * Must be called before showBanner for the listener to receive that banner's events. A null
     * unit ID or listener throws, because ConcurrentHashMap rejects null keys and values; the same
     * holds for each setter below.
     */
    public static void setRXBannerListener(String unitId, RXBridgeBannerListener listener) {
        bannerListeners.put(unitId, listener);
    }

    public static void setRXFlowIconListener(String unitId, RXBridgeFlowIconListener listener) {
        flowIconListeners.put(unitId, listener);
    }

    /**
     * One game listener per unit ID, shared by every ad format that uses that ID, and wrapped
     * again on each load or show.
     */
    public static void setRXGameListener(String unitId, RXGameListener listener) {
        gameListeners.put(unitId, listener);
    }

    public static void setRXInterstitialListener(String unitId, RXBridgeInterstitialListener listener) {
        interstitialListeners.put(unitId, listener);
    }

    public static void setRXNativeIconListener(String unitId, RXBridgeNativeIconListener listener) {
        nativeIconListeners.put(unitId, listener);
    }

    public static void setRXNativeListener(String unitId, RXBridgeNativeListener listener) {
        nativeListeners.put(unitId, listener);
    }

    public static void setRXRewardVideoListener(String unitId, RXBridgeRewardVideoListener listener) {
        rewardVideoListeners.put(unitId, listener);
    }

    public static void setRXSplashListener(String unitId, RXBridgeSplashListener listener) {
        splashListeners.put(unitId, listener);
    }

    // Prefers Unity's current activity and falls back to the one tracked by the SDK
    private static Activity getTargetActivity() {
        // UnityPlayer.currentActivity is a static field read directly, so a null value moves on to
        // the SDK's own activity.
        try {
            Activity activity = UnityPlayer.currentActivity;
            if (activity == null) {
                activity = SdkCore.getInstance().getCurrentActivity();
            }
            return activity;
        } catch (Exception e) {
            return SdkCore.getInstance().getCurrentActivity();
        } catch (Error e) {
            return SdkCore.getInstance().getCurrentActivity();
        }
    }

    /**
     * Removal is posted, so the container is still attached when this returns. The container
     * object itself is kept for the next native ad.
     */
    public static void destroyNative() {
        if (nativeContainer != null) {
            mainHandler.post(() -> removeNativeContainer());
        }
    }

    /**
     * Dismissing leaves the ad cached in flowIconAds for this unit ID.
     */
    public static void dismissFlowIcon(String unitId) {
        RXFlowIconAd rXFlowIconAd = flowIconAds.get(unitId);
        if (rXFlowIconAd == null) {
            Log.i("RXSDKBridge", "RXSDK flowicon has not been loaded, please load first");
        } else {
            rXFlowIconAd.dismiss();
        }
    }

    /**
     * Returns an empty string, never null, when no native icon is cached for the unit ID.
     */
    public static String getNativeIconResource(String unitId) {
        RXNativeIconAd rXNativeIconAd = nativeIconAds.get(unitId);
        if (rXNativeIconAd != null) {
            return rXNativeIconAd.getIconResource();
        }
        Log.i("RXSDKBridge", "RXSDK native icon is not ready, please load first");
        return "";
    }

    /**
     * Logs and does nothing when no flow icon is cached; the cached ad is not removed.
     */
    public static void hideFlowIcon(String unitId) {
        RXFlowIconAd rXFlowIconAd = flowIconAds.get(unitId);
        if (rXFlowIconAd == null) {
            Log.i("RXSDKBridge", "RXSDK flowicon has not been loaded, please load first");
        } else {
            rXFlowIconAd.hide();
        }
    }

    /**
     * The listener must not be null, because both outcomes call it directly. A null error still
     * yields a fixed message string rather than a null one.
     */
    public static void init(String appId, RXBridgeInitListener listener) {
        RXSDK.INSTANCE.init(appId, new RXSDK.RXSDKInitListener() {
            @Override
            public void onSDKInitFailure(RXError rxError) {
                String msg = rxError != null ? rxError.getMsg() : "init fail, no error msg";
                Log.i("RXSDKBridge", "RXSDK init fail, error " + msg);
                listener.onSDKInitFailure(msg);
            }

            @Override
            public void onSDKInitSuccess() {
                Log.i("RXSDKBridge", "RXSDK init success");
                listener.onSDKInitSuccess();
            }
        });
    }

    /**
     * False when nothing is cached or the cached ad reports not ready. A show or show failure
     * removes the entry, so this stays false from then until the next successful load.
     */
    public static boolean isInterstitialReady(String unitId) {
        RXInterstitialAd rXInterstitialAd = interstitialAds.get(unitId);
        return rXInterstitialAd != null && rXInterstitialAd.isReady();
    }

    public static boolean isRewardVideoReady(String unitId) {
        RXRewardVideoAd rXRewardVideoAd = rewardVideoAds.get(unitId);
        return rXRewardVideoAd != null && rXRewardVideoAd.isReady();
    }

    /**
     * Splash entries are never removed here, so this depends only on the cached ad's own isReady.
     */
    public static boolean isSplashReady(String unitId) {
        RXSplashAd rXSplashAd = splashAds.get(unitId);
        return rXSplashAd != null && rXSplashAd.isReady();
    }

    /**
     * Package-private; returns null when no splash has loaded for the unit ID.
     */
    static RXSplashAd getSplashAd(String unitId) {
        return splashAds.get(unitId);
    }

    /**
     * Returns the live map itself, not a copy, so changes made by the caller change the cache used
     * by every flow icon method.
     */
    static Map getFlowIconAds() {
        return flowIconAds;
    }

    /**
     * Package-private; returns null when no splash listener was set for the unit ID.
     */
    static RXBridgeSplashListener getSplashListener(String unitId) {
        return splashListeners.get(unitId);
    }

    /**
     * Installs fresh event and game listeners on every call, replacing any set by an earlier
     * click, and only then triggers the click. The bridge listener is the one registered at the
     * moment of the click.
     */
    public static void callNativeIconClick(String unitId) {
        RXBridgeNativeIconListener rXBridgeNativeIconListener = nativeIconListeners.get(unitId);
        RXNativeIconAd rXNativeIconAd = nativeIconAds.get(unitId);
        if (rXNativeIconAd == null) {
            Log.i("RXSDKBridge", "RXSDK native icon is not ready, please load first");
            return;
        }
        rXNativeIconAd.setRXNativeIconListener(new RXNativeIconEventListener() {
            @Override
            public void onAdShowFailure(RXAdInfo rxAdInfo, RXError error) {
                // The log prints the whole error object, while the listener gets only its message.
                Log.i("RXSDKBridge", "RXSDK native icon on ad show fail, error: " + error);
                if (rXBridgeNativeIconListener != null) {
                    rXBridgeNativeIconListener.onAdShowFailure(rxAdInfo.getAdInfoString(), error.getMsg());
                }
            }

            @Override
            public void onAdShowSuccess(RXAdInfo rxAdInfo) {
                Log.i("RXSDKBridge", "RXSDK native icon on ad show success");
                if (rXBridgeNativeIconListener != null) {
                    rXBridgeNativeIconListener.onAdShowSuccess(rxAdInfo.getAdInfoString());
                }
            }

            @Override
            public void onClosed(RXAdInfo rxAdInfo) {
                Log.i("RXSDKBridge", "RXSDK native icon on closed");
                if (rXBridgeNativeIconListener != null) {
                    rXBridgeNativeIconListener.onClosed(rxAdInfo.getAdInfoString());
                }
            }

            @Override
            public void onRefresh(RXAdInfo rxAdInfo, String iconResource) {
                Log.i("RXSDKBridge", "RXSDK native icon on refresh");
                if (rXBridgeNativeIconListener != null) {
                    rXBridgeNativeIconListener.onRefresh(rxAdInfo.getAdInfoString(), iconResource);
                }
            }

            @Override
            public void onRewarded(RXAdInfo rxAdInfo) {
                Log.i("RXSDKBridge", "RXSDK native icon on rewarded");
                if (rXBridgeNativeIconListener != null) {
                    rXBridgeNativeIconListener.onRewarded(rxAdInfo.getAdInfoString());
                }
            }
        });
        RXGameListener rXGameListener = gameListeners.get(unitId);
        rXNativeIconAd.setRXGameListener(new RXGameListener() {
            @Override
            public void onGameShow(RXAdInfo rXAdInfo) {
                if (rXGameListener != null) {
                    rXGameListener.onGameShow(rXAdInfo);
                }
            }

            @Override
            public void onGameStart(RXAdInfo rXAdInfo) {
                if (rXGameListener != null) {
                    rXGameListener.onGameStart(rXAdInfo);
                }
            }
        });
        rXNativeIconAd.click();
    }

    /**
     * Runs on the main thread and assumes a non-null container, which both callers check before
     * posting. Child views are cleared first; if the container has no parent, that is all that
     * happens.
     */
    private static void removeNativeContainer() {
        nativeContainer.removeAllViews();
        ViewGroup viewGroup = (ViewGroup) nativeContainer.getParent();
        if (viewGroup != null) {
            viewGroup.removeView(nativeContainer);
        }
    }

    /**
     * A successful load replaces any flow icon cached for this unit ID. A failure leaves the
     * earlier entry in place, so an older ad can still be shown.
     */
    public static void loadFlowIcon(String unitId) {
        RXBridgeFlowIconListener flowIconListener = flowIconListeners.get(unitId);
        getSdkAd().loadFlowIcon(unitId, new RXSdkAd.RXFlowIconAdListener() {
            @Override
            public void failure(RXAdInfo rXAdInfo, RXError rXError) {
                Log.i("RXSDKBridge", "RXSDK flowicon load fail, error " + rXError);
                if (flowIconListener != null) {
                    flowIconListener.failure(rXAdInfo.getAdInfoString(), rXError.getMsg());
                }
            }

            @Override
            public void success(RXAdInfo rXAdInfo, RXFlowIconAd rXFlowIconAd) {
                Log.i("RXSDKBridge", "RXSDK flowicon load success");
                // Cached before the listener is told, so showFlowIcon called from inside success
                // finds the ad.
                RXSDKBridge.flowIconAds.put(unitId, rXFlowIconAd);
                if (flowIconListener != null) {
                    flowIconListener.success(rXAdInfo.getAdInfoString());
                }
            }
        });
    }

    /**
     * Same shape as loadFlowIcon: the ad is cached on success and the old entry is kept on
     * failure.
     */
    public static void loadInterstitial(String unitId) {
        RXBridgeInterstitialListener interstitialListener = interstitialListeners.get(unitId);
        getSdkAd().loadInterstitial(unitId, 0.0d, new RXSdkAd.RXInterstitialAdListener() {
            @Override
            public void failure(RXAdInfo rXAdInfo, RXError rXError) {
                Log.i("RXSDKBridge", "RXSDK interstitial load fail, error " + rXError);
                if (interstitialListener != null) {
                    interstitialListener.failure(rXAdInfo.getAdInfoString(), rXError.getMsg());
                }
            }

            @Override
            public void success(RXAdInfo rXAdInfo, RXInterstitialAd rXInterstitialAd) {
                Log.i("RXSDKBridge", "RXSDK interstitial load success");
                // Cached before the listener is told, so showInterstitial called from inside
                // success finds the ad.
                RXSDKBridge.interstitialAds.put(unitId, rXInterstitialAd);
                if (interstitialListener != null) {
                    interstitialListener.success(rXAdInfo.getAdInfoString());
                }
            }
        });
    }

    /**
     * A successful load replaces the cached icon. Its event listener is not set here but only in
     * callNativeIconClick.
     */
    public static void loadNativeIcon(String unitId) {
        RXBridgeNativeIconListener rXBridgeNativeIconListener = nativeIconListeners.get(unitId);
        getSdkAd().loadNativeIcon(unitId, new RXSdkAd.RXNativeIconAdListener() {
            @Override
            public void failure(RXAdInfo rxAdInfo, RXError error) {
                Log.i("RXSDKBridge", "RXSDK native icon on load fail, error: " + error);
                if (rXBridgeNativeIconListener != null) {
                    rXBridgeNativeIconListener.failure(rxAdInfo.getAdInfoString(), error.getMsg());
                }
            }

            @Override
            public void success(RXAdInfo rxAdInfo, RXNativeIconAd rxNativeIconAd) {
                Log.i("RXSDKBridge", "RXSDK native icon on load success");
                RXSDKBridge.nativeIconAds.put(unitId, rxNativeIconAd);
                if (rXBridgeNativeIconListener != null) {
                    rXBridgeNativeIconListener.success(rxAdInfo.getAdInfoString());
                }
            }
        });
    }

    /**
     * Same shape as loadInterstitial, using the shared SdkAd.
     */
    public static void loadRewardVideo(String unitId) {
        RXBridgeRewardVideoListener rewardVideoListener = rewardVideoListeners.get(unitId);
        getSdkAd().loadRewardVideo(unitId, 0.0d, new RXSdkAd.RXRewardVideoAdListener() {
            @Override
            public void failure(RXAdInfo rXAdInfo, RXError rXError) {
                Log.i("RXSDKBridge", "RXSDK reward video load fail, error " + rXError);
                if (rewardVideoListener != null) {
                    rewardVideoListener.failure(rXAdInfo.getAdInfoString(), rXError.getMsg());
                }
            }

            @Override
            public void success(RXAdInfo rXAdInfo, RXRewardVideoAd rXRewardVideoAd) {
                Log.i("RXSDKBridge", "RXSDK reward video load success");
                RXSDKBridge.rewardVideoAds.put(unitId, rXRewardVideoAd);
                if (rewardVideoListener != null) {
                    rewardVideoListener.success(rXAdInfo.getAdInfoString());
                }
            }
        });
    }

    /**
     * timeout is passed straight to the SDK. Of the three outcomes only success caches the ad; a
     * timeout caches nothing and keeps any earlier ad for this unit ID.
     */
    public static void loadSplash(String unitId, int timeout) {
        RXBridgeSplashListener splashListener = splashListeners.get(unitId);
        getSdkAd().loadSplash(unitId, timeout, 0.0d, new RXSdkAd.RXSplashAdListener() {
            @Override
            public void failure(RXAdInfo rXAdInfo, RXError rXError) {
                Log.i("RXSDKBridge", "RXSDK splash load fail, error " + rXError);
                if (splashListener != null) {
                    splashListener.failure(rXAdInfo.getAdInfoString(), rXError.getMsg());
                }
            }

            @Override
            public void success(RXAdInfo rXAdInfo, RXSplashAd rXSplashAd) {
                Log.i("RXSDKBridge", "RXSDK splash load success");
                RXSDKBridge.splashAds.put(unitId, rXSplashAd);
                if (splashListener != null) {
                    splashListener.success(rXAdInfo.getAdInfoString());
                }
            }

            @Override
            public void timeout(RXAdInfo rXAdInfo) {
                Log.i("RXSDKBridge", "RXSDK splash load timeout");
                if (splashListener != null) {
                    splashListener.timeout(rXAdInfo.getAdInfoString());
                }
            }
        });
    }

    /**
     * Removes only the banner views; the container stays attached and positioned for the next
     * banner.
     */
    private static void clearBannerContainer() {
        bannerContainer.removeAllViews();
    }

    /**
     * Order matters: the old task is removed while the field still points at it, then replaced by
     * a new task that captures these arguments. Each later reload therefore calls showBanner again
     * with the same values.
     */
    public static void showBanner(String unitId, int position, int width, int height, long refreshInterval) {
        prepareBannerContainer(position, width, height);
        mainHandler.removeCallbacks(bannerRefreshTask);
        bannerRefreshTask = () -> refreshBanner(unitId, position, width, height, refreshInterval);
        loadBanner(unitId, refreshInterval);
    }

    /**
     * Builds a new config on every call with dragging always on. Size is set only when both width
     * and height are positive; with 0 or a negative value for either, the builder's size is left
     * untouched.
     */
    public static void showFlowIcon(final String unitId, final boolean immersionStatusBar, final int width, final int height) {
        final RXFlowIconAd rXFlowIconAd = flowIconAds.get(unitId);
        if (rXFlowIconAd == null) {
            Log.i("RXSDKBridge", "RXSDK flowicon has not been loaded, please load first");
            return;
        }
        final RXBridgeFlowIconListener flowIconListener = flowIconListeners.get(unitId);
        final RXGameListener gameListener = gameListeners.get(unitId);
        // These wrappers forward to the listeners read above, so a listener registered after this
        // call is not used for this show.
        FlowConfig.Builder config = new FlowConfig.Builder().setDragEnable(true).setImmersionStatusBar(immersionStatusBar).setFlowEventListener(new RXFlowIconEventListener() {
            @Override
            public void onClick(RXAdInfo rXAdInfo) {
                Log.i("RXSDKBridge", "RXSDK flowicon on click");
                if (flowIconListener != null) {
                    flowIconListener.onClick(rXAdInfo.getAdInfoString());
                }
            }

            @Override
            public void onCreateError(RXAdInfo rXAdInfo, RXError rXError) {
                Log.i("RXSDKBridge", "RXSDK flowicon on created, error: " + rXError.getMsg());
                if (flowIconListener != null) {
                    flowIconListener.onCreateError(rXAdInfo.getAdInfoString(), rXError.getMsg());
                }
            }

            @Override
            public void onCreated(RXAdInfo rXAdInfo) {
                Log.i("RXSDKBridge", "RXSDK flowicon on created");
                if (flowIconListener != null) {
                    flowIconListener.onCreated(rXAdInfo.getAdInfoString());
                }
            }

            @Override
            public void onDismiss(RXAdInfo rXAdInfo) {
                Log.i("RXSDKBridge", "RXSDK flowicon on dismiss");
                if (flowIconListener != null) {
                    flowIconListener.onDismiss(rXAdInfo.getAdInfoString());
                }
            }

            @Override
            public void onHide(RXAdInfo rXAdInfo) {
                Log.i("RXSDKBridge", "RXSDK flowicon on hide");
                if (flowIconListener != null) {
                    flowIconListener.onHide(rXAdInfo.getAdInfoString());
                }
            }

            @Override
            public void onRewarded(RXAdInfo rXAdInfo) {
                Log.i("RXSDKBridge", "RXSDK flowicon on rewarded");
                if (flowIconListener != null) {
                    flowIconListener.onRewarded(rXAdInfo.getAdInfoString());
                }
            }

            @Override
            public void onShow(RXAdInfo rXAdInfo) {
                Log.i("RXSDKBridge", "RXSDK flowicon on show");
                if (flowIconListener != null) {
                    flowIconListener.onShow(rXAdInfo.getAdInfoString());
                }
            }

            @Override
            public void onShowFailure(RXAdInfo rXAdInfo, RXError rXError) {
                Log.i("RXSDKBridge", "RXSDK flowicon on show fail, error: " + rXError.getMsg());
                if (flowIconListener != null) {
                    flowIconListener.onShowFailure(rXAdInfo.getAdInfoString(), rXError.getMsg());
                }
            }
        }).setRXGameListener(new RXGameListener() {
            @Override
            public void onGameShow(RXAdInfo rxAdInfo) {
                if (gameListener != null) {
                    gameListener.onGameShow(rxAdInfo);
                }
            }

            @Override
            public void onGameStart(RXAdInfo rxAdInfo) {
                if (gameListener != null) {
                    gameListener.onGameStart(rxAdInfo);
                }
            }
        });
        if (width > 0 && height > 0) {
            config.setSize(width, height);
        }
        rXFlowIconAd.setFlowConfig(config.build());
        // Prefers Unity's activity over the SDK's. With neither available, the config is still
        // applied to the ad but the icon is not shown.
        final Activity targetActivity = getTargetActivity();
        if (targetActivity != null) {
            rXFlowIconAd.show(targetActivity);
        } else {
            Log.i("RXSDKBridge", "RXSDK flowicon on load error: find no target activity");
        }
    }

    /**
     * Same as showFlowIcon, plus an absolute location when both x and y are zero or more. Example:
     * (40, 200) is applied, while (-1, 200) leaves the location unset.
     */
    public static void showFlowIconWithLocation(String unitId, boolean immersionStatusBar, int width, int height, int x, int y) {
        final RXFlowIconAd rXFlowIconAd = flowIconAds.get(unitId);
        if (rXFlowIconAd == null) {
            Log.i("RXSDKBridge", "RXSDK flowicon has not been loaded, please load first");
        } else {
            final RXBridgeFlowIconListener rXBridgeFlowIconListener = flowIconListeners.get(unitId);
            final RXGameListener rXGameListener = gameListeners.get(unitId);
            FlowConfig.Builder config = new FlowConfig.Builder().setDragEnable(true).setImmersionStatusBar(immersionStatusBar).setFlowEventListener(new RXFlowIconEventListener() {
                @Override
                public void onClick(RXAdInfo rXAdInfo) {
                    Log.i("RXSDKBridge", "RXSDK flowicon on click");
                    if (rXBridgeFlowIconListener != null) {
                        rXBridgeFlowIconListener.onClick(rXAdInfo.getAdInfoString());
                    }
                }

                @Override
                public void onCreateError(RXAdInfo rXAdInfo, RXError rXError) {
                    Log.i("RXSDKBridge", "RXSDK flowicon on created, error: " + rXError.getMsg());
                    if (rXBridgeFlowIconListener != null) {
                        rXBridgeFlowIconListener.onCreateError(rXAdInfo.getAdInfoString(), rXError.getMsg());
                    }
                }

                @Override
                public void onCreated(RXAdInfo rXAdInfo) {
                    Log.i("RXSDKBridge", "RXSDK flowicon on created");
                    if (rXBridgeFlowIconListener != null) {
                        rXBridgeFlowIconListener.onCreated(rXAdInfo.getAdInfoString());
                    }
                }

                @Override
                public void onDismiss(RXAdInfo rXAdInfo) {
                    Log.i("RXSDKBridge", "RXSDK flowicon on dismiss");
                    if (rXBridgeFlowIconListener != null) {
                        rXBridgeFlowIconListener.onDismiss(rXAdInfo.getAdInfoString());
                    }
                }

                @Override
                public void onHide(RXAdInfo rXAdInfo) {
                    Log.i("RXSDKBridge", "RXSDK flowicon on hide");
                    if (rXBridgeFlowIconListener != null) {
                        rXBridgeFlowIconListener.onHide(rXAdInfo.getAdInfoString());
                    }
                }

                @Override
                public void onRewarded(RXAdInfo rXAdInfo) {
                    Log.i("RXSDKBridge", "RXSDK flowicon on rewarded");
                    if (rXBridgeFlowIconListener != null) {
                        rXBridgeFlowIconListener.onRewarded(rXAdInfo.getAdInfoString());
                    }
                }

                @Override
                public void onShow(RXAdInfo rXAdInfo) {
                    Log.i("RXSDKBridge", "RXSDK flowicon on show");
                    if (rXBridgeFlowIconListener != null) {
                        rXBridgeFlowIconListener.onShow(rXAdInfo.getAdInfoString());
                    }
                }

                @Override
                public void onShowFailure(RXAdInfo rXAdInfo, RXError rXError) {
                    Log.i("RXSDKBridge", "RXSDK flowicon on show fail, error: " + rXError.getMsg());
                    if (rXBridgeFlowIconListener != null) {
                        rXBridgeFlowIconListener.onShowFailure(rXAdInfo.getAdInfoString(), rXError.getMsg());
                    }
                }
            }).setRXGameListener(new RXGameListener() {
                @Override
                public void onGameShow(RXAdInfo rxAdInfo) {
                    if (rXGameListener != null) {
                        rXGameListener.onGameShow(rxAdInfo);
                    }
                }

                @Override
                public void onGameStart(RXAdInfo rxAdInfo) {
                    if (rXGameListener != null) {
                        rXGameListener.onGameStart(rxAdInfo);
                    }
                }
            });
            if (width > 0 && height > 0) {
                config.setSize(width, height);
            }
            // Zero counts as valid, so (0, 0) places the icon at the origin rather than skipping
            // the location.
            if (x >= 0 && y >= 0) {
                config.setLocation(x, y);
            }
            rXFlowIconAd.setFlowConfig(config.build());
            Activity targetActivity = getTargetActivity();
            if (targetActivity != null) {
                rXFlowIconAd.show(targetActivity);
                return;
            }
            Log.i("RXSDKBridge", "RXSDK flowicon on load error: find no target activity");
        }
    }

    /**
     * Same as showFlowIcon, plus a location given in percent. Both values must be within 0 to 100:
     * (50, 100) is applied, while (50, 120) or (-1, 0) skips setPercentLocation.
     */
    public static void showFlowIconWithPercentLocation(String unitId, boolean immersionStatusBar, int width, int height, int xPercent, int yPercent) {
        final RXFlowIconAd rXFlowIconAd = flowIconAds.get(unitId);
        if (rXFlowIconAd == null) {
            Log.i("RXSDKBridge", "RXSDK flowicon has not been loaded, please load first");
        } else {
            final RXBridgeFlowIconListener rXBridgeFlowIconListener = flowIconListeners.get(unitId);
            final RXGameListener rXGameListener = gameListeners.get(unitId);
            FlowConfig.Builder config = new FlowConfig.Builder().setDragEnable(true).setImmersionStatusBar(immersionStatusBar).setFlowEventListener(new RXFlowIconEventListener() {
                @Override
                public void onClick(RXAdInfo rXAdInfo) {
                    Log.i("RXSDKBridge", "RXSDK flowicon on click");
                    if (rXBridgeFlowIconListener != null) {
                        rXBridgeFlowIconListener.onClick(rXAdInfo.getAdInfoString());
                    }
                }

                @Override
                public void onCreateError(RXAdInfo rxAdInfo, RXError rxError) {
                    Log.i("RXSDKBridge", "RXSDK flowicon on created, error: " + rxError.getMsg());
                    if (rXBridgeFlowIconListener != null) {
                        rXBridgeFlowIconListener.onCreateError(rxAdInfo.getAdInfoString(), rxError.getMsg());
                    }
                }

                @Override
                public void onCreated(RXAdInfo rxAdInfo) {
                    Log.i("RXSDKBridge", "RXSDK flowicon on created");
                    if (rXBridgeFlowIconListener != null) {
                        rXBridgeFlowIconListener.onCreated(rxAdInfo.getAdInfoString());
                    }
                }

                @Override
                public void onDismiss(RXAdInfo rxAdInfo) {
                    Log.i("RXSDKBridge", "RXSDK flowicon on dismiss");
                    if (rXBridgeFlowIconListener != null) {
                        rXBridgeFlowIconListener.onDismiss(rxAdInfo.getAdInfoString());
                    }
                }

                @Override
                public void onHide(RXAdInfo rxAdInfo) {
                    Log.i("RXSDKBridge", "RXSDK flowicon on hide");
                    if (rXBridgeFlowIconListener != null) {
                        rXBridgeFlowIconListener.onHide(rxAdInfo.getAdInfoString());
                    }
                }

                @Override
                public void onRewarded(RXAdInfo rxAdInfo) {
                    Log.i("RXSDKBridge", "RXSDK flowicon on rewarded");
                    if (rXBridgeFlowIconListener != null) {
                        rXBridgeFlowIconListener.onRewarded(rxAdInfo.getAdInfoString());
                    }
                }

                @Override
                public void onShow(RXAdInfo rxAdInfo) {
                    Log.i("RXSDKBridge", "RXSDK flowicon on show");
                    if (rXBridgeFlowIconListener != null) {
                        rXBridgeFlowIconListener.onShow(rxAdInfo.getAdInfoString());
                    }
                }

                @Override
                public void onShowFailure(RXAdInfo rxAdInfo, RXError rxError) {
                    Log.i("RXSDKBridge", "RXSDK flowicon on show fail, error: " + rxError.getMsg());
                    if (rXBridgeFlowIconListener != null) {
                        rXBridgeFlowIconListener.onShowFailure(rxAdInfo.getAdInfoString(), rxError.getMsg());
                    }
                }
            }).setRXGameListener(new RXGameListener() {
                @Override
                public void onGameShow(RXAdInfo rxAdInfo) {
                    if (rXGameListener != null) {
                        rXGameListener.onGameShow(rxAdInfo);
                    }
                }

                @Override
                public void onGameStart(RXAdInfo rxAdInfo) {
                    if (rXGameListener != null) {
                        rXGameListener.onGameStart(rxAdInfo);
                    }
                }
            });
            if (width > 0 && height > 0) {
                config.setSize(width, height);
            }
            if (xPercent >= 0 && xPercent <= 100 && yPercent >= 0 && yPercent <= 100) {
                config.setPercentLocation(xPercent, yPercent);
            }
            rXFlowIconAd.setFlowConfig(config.build());
            Activity targetActivity = getTargetActivity();
            if (targetActivity != null) {
                rXFlowIconAd.show(targetActivity);
                return;
            }
            Log.i("RXSDKBridge", "RXSDK flowicon on load error: find no target activity");
        }
    }

    /**
     * Event and game listeners are attached just before showing, replacing any earlier ones. An ad
     * that is not ready is neither shown nor removed, so it stays cached.
     */
    public static void showInterstitial(String unitId) {
        RXInterstitialAd rXInterstitialAd = interstitialAds.get(unitId);
        if (rXInterstitialAd == null) {
            Log.i("RXSDKBridge", "RXSDK interstitial has not been loaded, please load first!");
            return;
        }
        RXBridgeInterstitialListener rXBridgeInterstitialListener = interstitialListeners.get(unitId);
        rXInterstitialAd.setInterstitialEventListener(new RXInterstitialEventListener() {
            @Override
            public void onAdClick(RXAdInfo rxAdInfo) {
                Log.i("RXSDKBridge", "RXSDK interstitial on ad click");
                if (rXBridgeInterstitialListener != null) {
                    rXBridgeInterstitialListener.onAdClick(rxAdInfo.getAdInfoString());
                }
            }

            @Override
            public void onAdClose(RXAdInfo rxAdInfo) {
                Log.i("RXSDKBridge", "RXSDK interstitial on ad close");
                if (rXBridgeInterstitialListener != null) {
                    rXBridgeInterstitialListener.onAdClose(rxAdInfo.getAdInfoString());
                }
            }

            @Override
            public void onAdShow(RXAdInfo rxAdInfo) {
                Log.i("RXSDKBridge", "RXSDK interstitial on ad show");
                if (rXBridgeInterstitialListener != null) {
                    rXBridgeInterstitialListener.onAdShow(rxAdInfo.getAdInfoString());
                }
                // Removed after the event is forwarded; the caller must load again before the next
                // show.
                RXSDKBridge.interstitialAds.remove(unitId);
            }

            @Override
            public void onAdShowFail(RXAdInfo rxAdInfo, RXError rxError) {
                Log.i("RXSDKBridge", "RXSDK interstitial on ad show fail, error " + rxError);
                if (rXBridgeInterstitialListener != null) {
                    rXBridgeInterstitialListener.onAdShowFail(rxAdInfo.getAdInfoString(), rxError.getMsg());
                }
                // A failed show also drops the ad, so isInterstitialReady is false until the next
                // load.
                RXSDKBridge.interstitialAds.remove(unitId);
            }
        });
        RXGameListener rXGameListener = gameListeners.get(unitId);
        rXInterstitialAd.setRXGameListener(new RXGameListener() {
            @Override
            public void onGameShow(RXAdInfo rxAdInfo) {
                if (rXGameListener != null) {
                    rXGameListener.onGameShow(rxAdInfo);
                }
            }

            @Override
            public void onGameStart(RXAdInfo rxAdInfo) {
                if (rXGameListener != null) {
                    rXGameListener.onGameStart(rxAdInfo);
                }
            }
        });
        if (rXInterstitialAd.isReady()) {
            rXInterstitialAd.show();
        } else {
            Log.i("RXSDKBridge", "RXSDK interstitial is not ready, please try to load again!");
        }
    }

    /**
     * Runs on the main thread and does nothing if no container was ever created. The add is posted
     * once more to the container's own queue, and the view fills the container.
     */
    private static void addNativeAdView(View view) {
        if (nativeContainer != null) {
            Log.i("RXSDKBridge", "RXSDK native on add view");
            nativeContainer.post(() -> nativeContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Loads and shows in one step with a new SdkAd per call; no native ad is cached. The container
     * is prepared only after a successful load, so a failed load leaves any earlier native ad on
     * screen.
     */
    public static void showNative(String unitId, int width, int height, int x, int y) {
        RXBridgeNativeListener nativeListener = nativeListeners.get(unitId);
        RXSDK.INSTANCE.createRXSdkAd().loadNative(SdkCore.getInstance().getContext(), unitId, 1, 0.0d, new RXSdkAd.RXNativeAdListener() {
            @Override
            public void failure(RXAdInfo rxAdInfo, List<RXError> list) {
                Log.i("RXSDKBridge", "RXSDK native on load fail");
                if (nativeListener != null) {
                    // An empty error list forwards an empty message string instead of reading a
                    // first error.
                    nativeListener.failure(rxAdInfo.getAdInfoString(), list.size() > 0 ? list.get(0).getMsg() : "");
                }
            }

            @Override
            public void success(RXAdInfo rxAdInfo, List<? extends RXNativeAd> list) {
                Log.i("RXSDKBridge", "RXSDK native on load success");
                // Removes any previous native container and posts the re-add before the render
                // below is posted, so the container is attached by the time the view arrives.
                RXSDKBridge.prepareNativeContainer(width, height, x, y);
                // Only the first ad in the list is used; an empty list would throw here.
                RXNativeAd rxNativeAd = list.get(0);
                rxNativeAd.setRXNativeListener(new RXNativeEventListener() {
                    @Override
                    public void onAdClick(RXAdInfo eventInfo) {
                        Log.i("RXSDKBridge", "RXSDK native on click");
                        if (nativeListener != null) {
                            nativeListener.onAdClick(rxAdInfo.getAdInfoString());
                        }
                    }

                    @Override
                    public void onAdClose(RXAdInfo eventInfo) {
                        Log.i("RXSDKBridge", "RXSDK native on close");
                        // Closing detaches the container, but the object is kept for the next
                        // showNative.
                        RXSDKBridge.destroyNative();
                        if (nativeListener != null) {
                            nativeListener.onAdClose(rxAdInfo.getAdInfoString());
                        }
                    }

                    @Override
                    public void onAdShow(RXAdInfo eventInfo) {
                        Log.i("RXSDKBridge", "RXSDK native on show");
                        if (nativeListener != null) {
                            nativeListener.onAdShow(rxAdInfo.getAdInfoString());
                        }
                    }

                    @Override
                    public void onRenderFail(RXAdInfo eventInfo, RXError rxError) {
                        Log.i("RXSDKBridge", "RXSDK native on render fail");
                        // A render failure also detaches the container, so no empty frame stays on
                        // screen.
                        RXSDKBridge.destroyNative();
                        if (nativeListener != null) {
                            nativeListener.onRenderFail(rxAdInfo.getAdInfoString(), rxError.getMsg());
                        }
                    }

                    @Override
                    public void onRenderSuccess(View view) {
                        Log.i("RXSDKBridge", "RXSDK native on render success");
                        // Posted to the main thread, after the container add that
                        // prepareNativeContainer posted earlier.
                        RXSDKBridge.mainHandler.post(() -> addNativeAdView(view));
                        if (nativeListener != null) {
                            nativeListener.onRenderSuccess();
                        }
                    }
                });
                RXGameListener rXGameListener = gameListeners.get(unitId);
                rxNativeAd.setRXGameListener(new RXGameListener() {
                    @Override
                    public void onGameShow(RXAdInfo rxAdInfo) {
                        if (rXGameListener != null) {
                            rXGameListener.onGameShow(rxAdInfo);
                        }
                    }

                    @Override
                    public void onGameStart(RXAdInfo rxAdInfo) {
                        if (rXGameListener != null) {
                            rXGameListener.onGameStart(rxAdInfo);
                        }
                    }
                });
                if (nativeListener != null) {
                    nativeListener.success(rxAdInfo.getAdInfoString());
                }
                // Render is posted after the container preparation, so both run on the main thread
                // in that order.
                RXSDKBridge.mainHandler.post(() -> rxNativeAd.render());
            }
        });
    }

    /**
     * Same flow as showInterstitial, with a reward event added. The reward is forwarded on its
     * own, separate from close.
     */
    public static void showRewardVideo(String unitId) {
        RXRewardVideoAd rXRewardVideoAd = rewardVideoAds.get(unitId);
        if (rXRewardVideoAd == null) {
            Log.i("RXSDKBridge", "RXSDK reward video has not been loaded, please load first!");
            return;
        }
        RXBridgeRewardVideoListener rewardVideoListener = rewardVideoListeners.get(unitId);
        rXRewardVideoAd.setRewardVideoEventListener(new RXRewardVideoEventListener() {
            @Override
            public void onAdClick(RXAdInfo rxAdInfo) {
                Log.i("RXSDKBridge", "RXSDK reward video on ad click");
                if (rewardVideoListener != null) {
                    rewardVideoListener.onAdClick(rxAdInfo.getAdInfoString());
                }
            }

            @Override
            public void onAdClose(RXAdInfo rxAdInfo) {
                Log.i("RXSDKBridge", "RXSDK reward video on ad close");
                if (rewardVideoListener != null) {
                    rewardVideoListener.onAdClose(rxAdInfo.getAdInfoString());
                }
            }

            @Override
            public void onAdShow(RXAdInfo rxAdInfo) {
                Log.i("RXSDKBridge", "RXSDK reward video on ad show");
                if (rewardVideoListener != null) {
                    rewardVideoListener.onAdShow(rxAdInfo.getAdInfoString());
                }
                // Removed after forwarding, so the caller must load again before the next show.
                RXSDKBridge.rewardVideoAds.remove(unitId);
            }

            @Override
            public void onAdShowFail(RXAdInfo rxAdInfo, RXError rxError) {
                Log.i("RXSDKBridge", "RXSDK reward video on ad show fail, error " + rxError);
                if (rewardVideoListener != null) {
                    rewardVideoListener.onAdShowFail(rxAdInfo.getAdInfoString(), rxError.getMsg());
                }
                // A failed show also drops the ad, so isRewardVideoReady is false until the next
                // load.
                RXSDKBridge.rewardVideoAds.remove(unitId);
            }

            @Override
            public void onRewarded(RXAdInfo rxAdInfo) {
                Log.i("RXSDKBridge", "RXSDK reward video on reward");
                if (rewardVideoListener != null) {
                    rewardVideoListener.onRewarded(rxAdInfo.getAdInfoString());
                }
            }
        });
        RXGameListener rXGameListener = gameListeners.get(unitId);
        rXRewardVideoAd.setRXGameListener(new RXGameListener() {
            @Override
            public void onGameShow(RXAdInfo rxAdInfo) {
                if (rXGameListener != null) {
                    rXGameListener.onGameShow(rxAdInfo);
                }
            }

            @Override
            public void onGameStart(RXAdInfo rxAdInfo) {
                if (rXGameListener != null) {
                    rXGameListener.onGameStart(rxAdInfo);
                }
            }
        });
        if (rXRewardVideoAd.isReady()) {
            rXRewardVideoAd.show();
        } else {
            Log.i("RXSDKBridge", "RXSDK reward video is not ready, please try to load again!");
        }
    }

    /**
     * Uses only the SDK's current activity, not Unity's, and does nothing when that is null. It
     * does not check isSplashReady; the started activity gets the unit ID under the unit_id extra.
     */
    public static void showSplash(String unitId) {
        Activity activity = SdkCore.getInstance().getCurrentActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, RXSplashBridgeActivity.class);
            intent.putExtra("unit_id", unitId);
            activity.startActivity(intent);
        }
    }

}
