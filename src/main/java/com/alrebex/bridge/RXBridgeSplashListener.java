/*
 * Callbacks for a splash ad's load result, load timeout, show outcome, click and dismiss, each
 * given ad info as a string.
 */
package com.alrebex.bridge;

public interface RXBridgeSplashListener {
  void success(String adInfo);
  void failure(String adInfo, String msg);
  void timeout(String adInfo);
  void onShowSuccess(String adInfo);
  void onShowFailure(String adInfo, String msg);
  void onClick(String adInfo);
  void onDismiss(String adInfo);
}
