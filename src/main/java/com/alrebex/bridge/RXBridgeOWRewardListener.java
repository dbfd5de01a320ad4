/*
 * Restates the wall reward-change callback so bridge code implements it.
 */
package com.alrebex.bridge;

import com.alrebex.ow.api.RXWallRewardListener;

public interface RXBridgeOWRewardListener extends RXWallRewardListener {
  @Override
  void onRewardChanged(String unitId, long amount);
}
