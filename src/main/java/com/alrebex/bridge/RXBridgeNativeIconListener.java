/*
 * Callbacks for a native icon's load result, show outcome, close, refresh with a url and reward,
 * each given ad info as a string.
 */
package com.alrebex.bridge;

public interface RXBridgeNativeIconListener {
  void success(String adInfo);
  void failure(String adInfo, String msg);
  void onAdShowFailure(String adInfo, String msg);
  void onAdShowSuccess(String adInfo);
  void onClosed(String adInfo);
  void onRefresh(String adInfo, String url);
  void onRewarded(String adInfo);
}
