/*
 * Callbacks for an OW native icon's load result and successful show.
 */
package com.alrebex.bridge;

public interface RXBridgeOWNativeIconListener {
  void success(String adInfo);
  void failure(String adInfo, String msg);
  void onAdShowSuccess(String adInfo);
}
