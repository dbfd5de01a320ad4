/*
 * SDK init outcome callbacks, with a failure reported as a message string.
 */
package com.alrebex.bridge;

public interface RXBridgeInitListener {
  void onSDKInitSuccess();
  void onSDKInitFailure(String msg);
}
