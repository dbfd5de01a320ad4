/*
 * Callbacks for an OW native ad's load result, click, close, show and render outcome; only
 * onRenderSuccess gets no ad info.
 */
package com.alrebex.bridge;

public interface RXBridgeOWNativeListener {
  void success(String adInfo);
  void failure(String adInfo, String msg);
  void onAdClick(String adInfo);
  void onAdClose(String adInfo);
  void onAdShow(String adInfo);
  void onRenderFail(String adInfo, String msg);
  void onRenderSuccess();
}
