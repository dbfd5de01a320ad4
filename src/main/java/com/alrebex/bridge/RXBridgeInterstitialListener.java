/*
 * Callbacks for an interstitial ad's load result, click, close, show and show failure, each given
 * ad info as a string.
 */
package com.alrebex.bridge;

public interface RXBridgeInterstitialListener {
  void success(String adInfo);
  void failure(String adInfo, String msg);
  void onAdClick(String adInfo);
  void onAdClose(String adInfo);
  void onAdShow(String adInfo);
  void onAdShowFail(String adInfo, String msg);
}
