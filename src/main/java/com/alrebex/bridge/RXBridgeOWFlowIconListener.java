/*
 * Callbacks for an OW flow icon's load result, creation, show, hide, dismiss and click, with a
 * message string added to each failure callback.
 */
package com.alrebex.bridge;

public interface RXBridgeOWFlowIconListener {
  void success(String adInfo);
  void failure(String adInfo, String msg);
  void onClick(String adInfo);
  void onCreateError(String adInfo, String msg);
  void onCreated(String adInfo);
  void onDismiss(String adInfo);
  void onHide(String adInfo);
  void onShow(String adInfo);
  void onShowFailure(String adInfo, String msg);
}
