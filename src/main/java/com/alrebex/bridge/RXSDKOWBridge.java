/*
 * Wraps the offer-wall ad SDK in static calls keyed by unit id. Listeners are registered per unit
 * id, and load calls store the returned native icon or flow icon ad in concurrent maps. Later
 * show, hide, click or dismiss calls look the ad up by the same id, and only log when nothing was
 * loaded. Every SDK callback is forwarded to the registered bridge listener, with the ad info
 * flattened to a string and each error reduced to its message. Native ads skip the maps: each show
 * loads one ad, lays a single shared FrameLayout over the activity's root view and adds the
 * rendered view into it, with all view changes posted to the main looper.
 */
package com.alrebex.bridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.alrebex.RXError;
import com.alrebex.RXSDK;
import com.alrebex.SdkCore;
import com.alrebex.out.RXAdInfo;
import com.alrebex.out.RXSdkAd;
import com.alrebex.out.ow.flowicon.OWFlowConfig;
import com.alrebex.out.ow.flowicon.RXOWFlowIconAd;
import com.alrebex.out.ow.flowicon.RXOWFlowIconEventListener;
import com.alrebex.out.ow.nativead.RXOWNativeAd;
import com.alrebex.out.ow.nativead.RXOWNativeEventListener;
import com.alrebex.out.ow.nativeicon.RXOWNativeIcon;
import com.alrebex.out.ow.nativeicon.RXOWNativeIconEventListener;
import com.alrebex.ow.api.RXWallApi;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All state is static, so every caller shares one set of maps, one native container and one cached
 * RXSdkAd.
 */
public final class RXSDKOWBridge {
    private static final String TAG = "RXSDKBridge";

    /**
     * Filled by loadOWNativeIcon on success, one icon per unit id; a later successful load for the
     * same id replaces the earlier icon.
     */
    private static final Map<String, RXOWNativeIcon> nativeIcons = new ConcurrentHashMap();
    /**
     * Read by showOWNative when the load starts, so the listener registered at that moment
     * receives every event of that native ad.
     */
    private static final Map<String, RXBridgeOWNativeListener> nativeListeners = new ConcurrentHashMap();
    /**
     * Filled by loadOWFlowIcon on success and read by the show, hide and dismiss calls; a failed
     * load leaves any earlier ad for the id in place.
     */
    private static final Map<String, RXOWFlowIconAd> flowIconAds = new ConcurrentHashMap();
    /**
     * Read at load time and captured by the SDK callback, so replacing the listener afterwards
     * does not redirect events of a load already in flight.
     */
    private static final Map<String, RXBridgeOWNativeIconListener> nativeIconListeners = new ConcurrentHashMap();
    /**
     * loadOWFlowIcon and each show variant read this map separately, so a listener set between
     * load and show receives only the show events.
     */
    private static final Map<String, RXBridgeOWFlowIconListener> flowIconListeners = new ConcurrentHashMap();

    /**
     * The single container reused by every native ad show: it is created once, emptied and
     * detached by removeContainer, and attached again by attachContainer.
     */
    @SuppressLint("StaticFieldLeak")
    private static FrameLayout nativeContainer;
    /**
     * Used by the icon and flow icon loads; created on first use in getSdkAd.
     */
    private static RXSdkAd sdkAd = null;
    /**
     * Every view change is posted here so it runs on the main thread whatever thread the caller or
     * the SDK callback uses, and in the order it was posted.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Used by the load callback to store icons; it returns the live map, so writes through it
     * change the bridge's state.
     */
    static Map getNativeIcons() {
        return nativeIcons;
    }

    /**
     * Binds a new listener on every call, so the show-success event goes to whichever listener is
     * registered for the id now, and only then triggers the click; an id with no loaded icon only
     * logs.
     */
    public static void callOWNativeIconClick(String unitId) {
        RXBridgeOWNativeIconListener nativeIconListener = nativeIconListeners.get(unitId);
        RXOWNativeIcon rxOWNativeIcon = nativeIcons.get(unitId);
        if (rxOWNativeIcon == null) {
            Log.i("RXSDKBridge", "RXSDK OW native icon is not ready, please load first");
        } else {

            rxOWNativeIcon.setRXOWNativeIconListener(new RXOWNativeIconEventListener() {
                public void onAdShowSuccess(RXAdInfo rxAdInfo) {
                    Log.i("RXSDKBridge", "RXSDK OW native icon on ad show success");
                    if (nativeIconListener != null) {
                        nativeIconListener.onAdShowSuccess(rxAdInfo.getAdInfoString());
                    }
                }
            });

            rxOWNativeIcon.click();
        }
    }

    /**
     * Only schedules the removal; the container stays referenced and is reused by the next show.
     */
    public static void destroyOWNative() {
        if (nativeContainer != null) {
            // Posted rather than run inline so the view tree changes only on the main thread, and
            // so the removal queues ahead of any attach posted afterwards.
            mainHandler.post(() -> removeContainer());
        }
    }

    /**
     * Looks up the ad stored by loadOWFlowIcon; an id that was never loaded only logs.
     */
    public static void dismissOWFlowIcon(String unitId) {
        RXOWFlowIconAd rxOWFlowIconAd = flowIconAds.get(unitId);
        if (rxOWFlowIconAd == null) {
            Log.i("RXSDKBridge", "RXSDK OW flowicon has not been loaded, please load first");
        } else {
            rxOWFlowIconAd.dismiss();
        }
    }

    // Prefers Unity's current activity, falls back to the one tracked by the SDK core.
    private static Activity findTargetActivity() {
        Activity activity = null;

        // Each fallback is tried inside the handlers too, so a failure to read UnityPlayer still
        // yields the SDK core's activity.
        try {
            Activity unityActivity = UnityPlayer.currentActivity;
            if (unityActivity != null) {
                activity = unityActivity;
            }

            if (activity == null && SdkCore.getInstance().getCurrentActivity() != null) {
                activity = SdkCore.getInstance().getCurrentActivity();
            }
        } catch (Exception exception) {
            if (activity == null && SdkCore.getInstance().getCurrentActivity() != null) {
                activity = SdkCore.getInstance().getCurrentActivity();
            }
        } catch (Error error) {
            // Reached for Errors such as NoClassDefFoundError, which an Exception handler would
            // let through when UnityPlayer cannot be loaded.
            if (activity == null && SdkCore.getInstance().getCurrentActivity() != null) {
                activity = SdkCore.getInstance().getCurrentActivity();
            }
        }

        // Null when neither source has an activity; every caller then logs and skips showing.
        return activity;
    }

    /**
     * Must run on the main thread and only once nativeContainer exists, which destroyOWNative
     * checks before posting. Emptying the container and then detaching it leaves a bare container
     * that attachContainer can add again.
     */
    private static void removeContainer() {
        nativeContainer.removeAllViews();
        ViewParent parent = nativeContainer.getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(nativeContainer);
        }

    }

    /**
     * Synchronized so concurrent first calls cannot create two instances; every later call returns
     * the cached one.
     */
    private static synchronized RXSdkAd getSdkAd() {
        if (sdkAd == null) {
            sdkAd = RXSDK.INSTANCE.createRXSdkAd();
        }

        return sdkAd;
    }

    /**
     * Returns an empty string rather than null for an id with no loaded icon, so callers must
     * treat an empty result as not ready.
     */
    public static String getOWNativeIconResource(String unitId) {
        RXOWNativeIcon rxOWNativeIcon = nativeIcons.get(unitId);
        if (rxOWNativeIcon == null) {
            Log.i("RXSDKBridge", "RXSDK OW native icon is not ready, please load first");
            return "";
        } else {
            return rxOWNativeIcon.getIconResource();
        }
    }

    /**
     * Reads the value straight from the wall API; the bridge keeps no count of its own.
     */
    public static long getUserRewarded() {
        return RXWallApi.INSTANCE.getUserRewarded();
    }

    /**
     * The listener is read once, before the load starts. On success the icon is stored under
     * unitId, so getOWNativeIconResource and callOWNativeIconClick work only after this callback
     * has fired.
     */
    public static void loadOWNativeIcon(final String unitId) {
        final RXBridgeOWNativeIconListener nativeIconListener = nativeIconListeners.get(unitId);
        getSdkAd().loadOWNativeIcon(unitId, new RXSdkAd.RXOWNativeIconAdListener() {
            public void success(RXAdInfo rxAdInfo, RXOWNativeIcon rxOWNativeIcon) {
                Log.i("RXSDKBridge", "RXSDK OW native icon on load success");
                RXSDKOWBridge.getNativeIcons().put(unitId, rxOWNativeIcon);
                if (nativeIconListener != null) {
                    nativeIconListener.success(rxAdInfo.getAdInfoString());
                }

            }

            // A failed load does not clear an icon stored by an earlier load for the same id.
            public void failure(RXAdInfo rxAdInfo, RXError rxError) {
                Log.i("RXSDKBridge", "RXSDK OW native icon on load fail, error: " + rxError);
                if (nativeIconListener != null) {
                    nativeIconListener.failure(rxAdInfo.getAdInfoString(), rxError.getMsg());
                }

            }
        });
    }

    /**
     * Looks up the same stored ad as dismissOWFlowIcon; an id that was never loaded only logs.
     */
    public static void hideOWFlowIcon(String unitId) {
        RXOWFlowIconAd rxOWFlowIconAd = flowIconAds.get(unitId);
        if (rxOWFlowIconAd == null) {
            Log.i("RXSDKBridge", "RXSDK OW flowicon has not been loaded, please load first");
        } else {
            rxOWFlowIconAd.hide();
        }
    }

    /**
     * Same flow as loadOWNativeIcon: the listener is captured now and the ad is stored under
     * unitId only on success, which the show, hide and dismiss calls need first.
     */
    public static void loadOWFlowIcon(final String unitId) {
        final RXBridgeOWFlowIconListener flowIconListener = flowIconListeners.get(unitId);
        getSdkAd().loadOWFlowIcon(unitId, new RXSdkAd.RXOWFlowIconAdListener() {
            public void success(RXAdInfo rxAdInfo, RXOWFlowIconAd rxOWFlowIconAd) {
                Log.i("RXSDKBridge", "RXSDK OW flowicon load success");
                RXSDKOWBridge.flowIconAds.put(unitId, rxOWFlowIconAd);
                if (flowIconListener != null) {
                    flowIconListener.success(rxAdInfo.getAdInfoString());
                }
            }

            public void failure(RXAdInfo rxAdInfo, RXError rxError) {
                Log.i("RXSDKBridge", "RXSDK OW flowicon load fail, error " + rxError);
                if (flowIconListener != null) {
                    flowIconListener.failure(rxAdInfo.getAdInfoString(), rxError.getMsg());
                }

            }
        });
    }

    /**
     * Passed straight to the wall API; the bridge keeps no reference to it.
     */
    public static void setOfferWallPrizeRewardListener(RXBridgeOWPrizeRewardListener prizeRewardListener) {
        RXWallApi.INSTANCE.setOfferWallPrizeRewardListener(prizeRewardListener);
    }

    public static void setOfferWallRewardListener(RXBridgeOWRewardListener rewardListener) {
        RXWallApi.INSTANCE.setOfferWallRewardListener(rewardListener);
    }

    /**
     * Register before loadOWFlowIcon and the show calls, since each of them reads the listener
     * when it starts.
     */
    public static void setRXOWFlowIconListener(String unitId, RXBridgeOWFlowIconListener listener) {
        flowIconListeners.put(unitId, listener);
    }

    public static void setRXOWNativeIconListener(String unitId, RXBridgeOWNativeIconListener listener) {
        nativeIconListeners.put(unitId, listener);
    }

    /**
     * Must be set before showOWNative, which captures it when the load begins.
     */
    public static void setRXOWNativeListener(String unitId, RXBridgeOWNativeListener listener) {
        nativeListeners.put(unitId, listener);
    }

    /**
     * Forwarded directly to the wall API without being stored here.
     */
    public static void setUserId(String userId) {
        RXWallApi.INSTANCE.setUserId(userId);
    }

    /**
     * Builds a fresh config on each call with dragging enabled, wires every flow icon event to the
     * listener registered now, attaches the config to the stored ad and shows it on the target
     * activity.
     */
    public static void showOWFlowIcon(final String unitId, boolean immersionStatusBar, int width, int height) {
        RXOWFlowIconAd rxOWFlowIconAd = flowIconAds.get(unitId);
        if (rxOWFlowIconAd == null) {
            Log.i("RXSDKBridge", "RXSDK OW flowicon has not been loaded, please load first");
        } else {
            final RXBridgeOWFlowIconListener flowIconListener = flowIconListeners.get(unitId);
            OWFlowConfig.Builder config = (new OWFlowConfig.Builder()).setDragEnable(true).setImmersionStatusBar(immersionStatusBar).setOWFlowEventListener(new RXOWFlowIconEventListener() {
                public void onCreated(RXAdInfo rxAdInfo) {
                    Log.i("RXSDKBridge", "RXSDK OW flowicon on created");
                    if (flowIconListener != null) {
                        flowIconListener.onCreated(rxAdInfo.getAdInfoString());
                    }

                }

                public void onCreateError(RXAdInfo rxAdInfo, RXError rxError) {
                    Log.i("RXSDKBridge", "RXSDK OW flowicon on created, error: " + rxError.getMsg());
                    if (flowIconListener != null) {
                        flowIconListener.onCreateError(rxAdInfo.getAdInfoString(), rxError.getMsg());
                    }

                }

                public void onShow(RXAdInfo rxAdInfo) {
                    Log.i("RXSDKBridge", "RXSDK OW flowicon on show");
                    if (flowIconListener != null) {
                        flowIconListener.onShow(rxAdInfo.getAdInfoString());
                    }

                }

                public void onShowFailure(RXAdInfo rxAdInfo, RXError rxError) {
                    Log.i("RXSDKBridge", "RXSDK OW flowicon on show fail, error: " + rxError.getMsg());
                    if (flowIconListener != null) {
                        flowIconListener.onShowFailure(rxAdInfo.getAdInfoString(), rxError.getMsg());
                    }

                }

                public void onClick(RXAdInfo rxAdInfo) {
                    Log.i("RXSDKBridge", "RXSDK OW flowicon on click");
                    if (flowIconListener != null) {
                        flowIconListener.onClick(rxAdInfo.getAdInfoString());
                    }

                }

                public void onHide(RXAdInfo rxAdInfo) {
                    Log.i("RXSDKBridge", "RXSDK OW flowicon on hide");
                    if (flowIconListener != null) {
                        flowIconListener.onHide(rxAdInfo.getAdInfoString());
                    }

                }

                public void onDismiss(RXAdInfo rxAdInfo) {
                    Log.i("RXSDKBridge", "RXSDK OW flowicon on dismiss");
                    if (flowIconListener != null) {
                        flowIconListener.onDismiss(rxAdInfo.getAdInfoString());
                    }

                }
            });
            // Size is applied only when both sides are positive; for example, a width of 120 with
            // a height of 0 skips setSize and leaves the builder's own size.
            if (width > 0 && height > 0) {
                config.setSize(width, height);
            }

            // Set before show so the icon appears with this call's listener and size; if no
            // activity is found, the config is attached but nothing is shown.
            rxOWFlowIconAd.setOWFlowConfig(config.build());
            Activity activity = findTargetActivity();
            if (activity != null) {
                rxOWFlowIconAd.show(activity);
            } else {
                Log.i("RXSDKBridge", "RXSDK OW flowicon on load error: find no target activity");
            }

        }
    }

    /**
     * Same as showOWFlowIcon but also sets a starting position. It builds its own copy of the
     * event forwarding, so changes to it must be made in all three show variants.
     */
    public static void showOWFlowIconWithLocation(final String unitId, boolean immersionStatusBar, int width, int height, int x, int y) {
        RXOWFlowIconAd rxOWFlowIconAd = flowIconAds.get(unitId);
        if (rxOWFlowIconAd == null) {
            Log.i("RXSDKBridge", "RXSDK OW flowicon has not been loaded, please load first");
        } else {
            final RXBridgeOWFlowIconListener flowIconListener = flowIconListeners.get(unitId);
            OWFlowConfig.Builder config = (new OWFlowConfig.Builder()).setDragEnable(true).setImmersionStatusBar(immersionStatusBar).setOWFlowEventListener(new RXOWFlowIconEventListener() {
                public void onCreated(RXAdInfo rxAdInfo) {
                    Log.i("RXSDKBridge", "RXSDK OW flowicon on created");
                    if (flowIconListener != null) {
                        flowIconListener.onCreated(rxAdInfo.getAdInfoString());
                    }

                }

                public void onCreateError(RXAdInfo rxAdInfo, RXError rxError) {
                    Log.i("RXSDKBridge", "RXSDK OW flowicon on created, error: " + rxError.getMsg());
                    if (flowIconListener != null) {
                        flowIconListener.onCreateError(rxAdInfo.getAdInfoString(), rxError.getMsg());
                    }

                }

                public void onShow(RXAdInfo rxAdInfo) {
                    Log.i("RXSDKBridge", "RXSDK OW flowicon on show");
                    if (flowIconListener != null) {
                        flowIconListener.onShow(rxAdInfo.getAdInfoString());
                    }

                }

                public void onShowFailure(RXAdInfo rxAdInfo, RXError rxError) {
                    Log.i("RXSDKBridge", "RXSDK OW flowicon on show fail, error: " + rxError.getMsg());
                    if (flowIconListener != null) {
                        flowIconListener.onShowFailure(rxAdInfo.getAdInfoString(), rxError.getMsg());
                    }

                }

                public void onClick(RXAdInfo rxAdInfo) {
                    Log.i("RXSDKBridge", "RXSDK OW flowicon on click");
                    if (flowIconListener != null) {
                        flowIconListener.onClick(rxAdInfo.getAdInfoString());
                    }

                }

                public void onHide(RXAdInfo rxAdInfo) {
                    Log.i("RXSDKBridge", "RXSDK OW flowicon on hide");
                    if (flowIconListener != null) {
                        flowIconListener.onHide(rxAdInfo.getAdInfoString());
                    }

                }

                public void onDismiss(RXAdInfo rxAdInfo) {
                    Log.i("RXSDKBridge", "RXSDK OW flowicon on dismiss");
                    if (flowIconListener != null) {
                        flowIconListener.onDismiss(rxAdInfo.getAdInfoString());
                    }

                }
            });
            if (width > 0 && height > 0) {
                config.setSize(width, height);
            }

            // Location needs both coordinates non-negative; for example, x 40 with y -1 leaves the
            // position unset, so passing -1 keeps the builder's default.
            if (x >= 0 && y >= 0) {
                config.setLocation(x, y);
            }

            rxOWFlowIconAd.setOWFlowConfig(config.build());
            Activity activity = findTargetActivity();
            if (activity != null) {
                rxOWFlowIconAd.show(activity);
            } else {
                Log.i("RXSDKBridge", "RXSDK OW flowicon on load error: find no target activity");
            }

        }
    }

    /**
     * Same as showOWFlowIconWithLocation except that x and y are read as percentages and passed to
     * setPercentLocation.
     */
    public static void showOWFlowIconWithPercentLocation(final String unitId, boolean immersionStatusBar, int width, int height, int x, int y) {
        RXOWFlowIconAd rxOWFlowIconAd = flowIconAds.get(unitId);
        if (rxOWFlowIconAd == null) {
            Log.i("RXSDKBridge", "RXSDK OW flowicon has not been loaded, please load first");
        } else {
            final RXBridgeOWFlowIconListener flowIconListener = flowIconListeners.get(unitId);
            OWFlowConfig.Builder config = (new OWFlowConfig.Builder()).setDragEnable(true).setImmersionStatusBar(immersionStatusBar).setOWFlowEventListener(new RXOWFlowIconEventListener() {
                public void onCreated(RXAdInfo rxAdInfo) {
                    Log.i("RXSDKBridge", "RXSDK OW flowicon on created");
                    if (flowIconListener != null) {
                        flowIconListener.onCreated(rxAdInfo.getAdInfoString());
                    }

                }

                public void onCreateError(RXAdInfo rxAdInfo, RXError rxError) {
                    Log.i("RXSDKBridge", "RXSDK OW flowicon on created, error: " + rxError.getMsg());
                    if (flowIconListener != null) {
                        flowIconListener.onCreateError(rxAdInfo.getAdInfoString(), rxError.getMsg());
                    }

                }

                public void onShow(RXAdInfo rxAdInfo) {
                    Log.i("RXSDKBridge", "RXSDK OW flowicon on show");
                    if (flowIconListener != null) {
                        flowIconListener.onShow(rxAdInfo.getAdInfoString());
                    }

                }

                public void onShowFailure(RXAdInfo rxAdInfo, RXError rxError) {
                    Log.i("RXSDKBridge", "RXSDK OW flowicon on show fail, error: " + rxError.getMsg());
                    if (flowIconListener != null) {
                        flowIconListener.onShowFailure(rxAdInfo.getAdInfoString(), rxError.getMsg());
                    }

                }

                public void onClick(RXAdInfo rxAdInfo) {
                    Log.i("RXSDKBridge", "RXSDK OW flowicon on click");
                    if (flowIconListener != null) {
                        flowIconListener.onClick(rxAdInfo.getAdInfoString());
                    }

                }

                public void onHide(RXAdInfo rxAdInfo) {
                    Log.i("RXSDKBridge", "RXSDK OW flowicon on hide");
                    if (flowIconListener != null) {
                        flowIconListener.onHide(rxAdInfo.getAdInfoString());
                    }

                }

                public void onDismiss(RXAdInfo rxAdInfo) {
                    Log.i("RXSDKBridge", "RXSDK OW flowicon on dismiss");
                    if (flowIconListener != null) {
                        flowIconListener.onDismiss(rxAdInfo.getAdInfoString());
                    }

                }
            });
            if (width > 0 && height > 0) {
                config.setSize(width, height);
            }

            // Both values must lie in 0..100 inclusive; for example, x 50 with y 100 is applied,
            // while x 50 with y 101 skips setPercentLocation entirely.
            if (x >= 0 && x <= 100 && y >= 0 && y <= 100) {
                config.setPercentLocation(x, y);
            }

            rxOWFlowIconAd.setOWFlowConfig(config.build());
            Activity activity = findTargetActivity();
            if (activity != null) {
                rxOWFlowIconAd.show(activity);
            } else {
                Log.i("RXSDKBridge", "RXSDK OW flowicon on load error: find no target activity");
            }

        }
    }

    /**
     * Loads exactly one ad through a new RXSdkAd rather than the cached one. On success it
     * replaces whatever the shared container held, binds the event listener and renders on the
     * main thread. Width, height, x and y describe the container in pixels within the activity's
     * root view.
     */
    public static void showOWNative(final String unitId, final int width, final int height, final int x, final int y) {

        final RXBridgeOWNativeListener nativeListener = nativeListeners.get(unitId);
        RXSDK.INSTANCE.createRXSdkAd().loadOWNative(SdkCore.getInstance().getContext(), unitId, 1, new RXSdkAd.RXOWNativeAdListener() {
            public void success(final RXAdInfo rxAdInfo, List<? extends RXOWNativeAd> rxOWNativeAds) {
                Log.i("RXSDKBridge", "RXSDK OW native on load success");
                // Runs before render is posted, so the detach and attach it queues on the main
                // looper run ahead of the render.
                showNativeContainer(width, height, x, y);
                // Only the first ad is used, matching the count of 1 requested above.
                final RXOWNativeAd rxOWNativeAd = rxOWNativeAds.get(0);
                // Event callbacks report the ad info received at load time.
                rxOWNativeAd.setRXOWNativeListener(new RXOWNativeEventListener() {

                    public void onAdClick(RXAdInfo eventInfo) {
                        Log.i("RXSDKBridge", "RXSDK OW native on click");
                        if (nativeListener != null) {
                            nativeListener.onAdClick(rxAdInfo.getAdInfoString());
                        }
                    }

                    public void onAdShow(RXAdInfo eventInfo) {
                        Log.i("RXSDKBridge", "RXSDK OW native on show");
                        if (nativeListener != null) {
                            nativeListener.onAdShow(rxAdInfo.getAdInfoString());
                        }

                    }

                    public void onAdClose(RXAdInfo eventInfo) {
                        Log.i("RXSDKBridge", "RXSDK OW native on close");
                        // Removal of the container is queued before the listener is told, so the
                        // close reaches the listener after teardown has already been scheduled.
                        RXSDKOWBridge.destroyOWNative();
                        if (nativeListener != null) {
                            nativeListener.onAdClose(rxAdInfo.getAdInfoString());
                        }

                    }

                    public void onRenderFail(RXAdInfo eventInfo, RXError rxError) {
                        Log.i("RXSDKBridge", "RXSDK OW native on render fail");
                        // A failed render also tears down the container, so an empty frame does
                        // not stay over the game.
                        RXSDKOWBridge.destroyOWNative();
                        if (nativeListener != null) {
                            nativeListener.onRenderFail(rxAdInfo.getAdInfoString(), rxError.getMsg());
                        }

                    }

                    // The outer post moves the work to the main thread. The inner View.post delays
                    // the add until the container is attached, because a View holds posted actions
                    // until it is attached. The listener is notified at once, possibly before the
                    // view is actually added.
                    public void onRenderSuccess(final View view) {
                        Log.i("RXSDKBridge", "RXSDK OW native on render success");
                        RXSDKOWBridge.mainHandler.post(() -> {
                            if (RXSDKOWBridge.nativeContainer != null) {
                                Log.i("RXSDKBridge", "RXSDK OW native on add view");
                                // MATCH_PARENT on both sides makes the ad view fill the container,
                                // whose size comes from attachContainer.
                                RXSDKOWBridge.nativeContainer.post(() -> RXSDKOWBridge.nativeContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            }

                        });
                        if (nativeListener != null) {
                            nativeListener.onRenderSuccess();
                        }

                    }
                });
                // Load success is reported before render is posted, so onRenderSuccess or
                // onRenderFail always come after it.
                if (nativeListener != null) {
                    nativeListener.success(rxAdInfo.getAdInfoString());
                }

                // Rendering is posted to the main looper behind the detach and attach queued by
                // showNativeContainer.
                RXSDKOWBridge.mainHandler.post(() -> rxOWNativeAd.render());
            }

            // Only the first error's message is forwarded; an empty list yields an empty message.
            public void failure(RXAdInfo rxAdInfo, List<RXError> rxErrors) {
                Log.i("RXSDKBridge", "RXSDK OW native on load fail");
                if (nativeListener != null) {
                    String errorMessage = "";
                    if (rxErrors.size() > 0) {
                        errorMessage = rxErrors.get(0).getMsg();
                    }

                    nativeListener.failure(rxAdInfo.getAdInfoString(), errorMessage);
                }

            }
        });
    }

    /**
     * Tears down the previous container first, so only one native ad is on screen at a time. The
     * FrameLayout is created once with the SDK core's context and then reused. When no activity is
     * found, nothing is attached.
     */
    private static void showNativeContainer(int width, int height, int x, int y) {
        destroyOWNative();
        Activity activity = findTargetActivity();
        if (activity == null) {
            Log.i("RXSDKBridge", "RXSDK OW native on load error: find no target activity");
        } else {
            if (nativeContainer == null) {
                nativeContainer = new FrameLayout(SdkCore.getInstance().getContext());
            }

            // The activity found now is captured and passed to the posted attach, so the attach
            // does not look it up again.
            mainHandler.post(() -> attachContainer(activity, x, y, width, height));
        }
    }

    /**
     * Runs on the main thread after the removeContainer posted by the same showNativeContainer
     * call, so the container has no parent when it is added. The root is the first child of
     * android.R.id.content, which is the layout the activity set.
     */
    private static void attachContainer(Activity activity, int x, int y, int width, int height) {
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        ViewGroup rootView = (ViewGroup) contentView.getChildAt(0);
        // setX and setY set the container's visual position in pixels relative to the parent it is
        // added to below.
        nativeContainer.setX(x);
        nativeContainer.setY(y);
        // LayoutParams take width and height as given, so -1 and -2 act as MATCH_PARENT and
        // WRAP_CONTENT.
        rootView.addView(nativeContainer, new ViewGroup.LayoutParams(width, height));
    }
}
