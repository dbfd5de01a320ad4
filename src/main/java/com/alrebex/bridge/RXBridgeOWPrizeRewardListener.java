/*
 * Restates the wall prize callback so bridge code implements it.
 */
package com.alrebex.bridge;

import com.alrebex.ow.api.RXWallPrizeRewardListener;

public interface RXBridgeOWPrizeRewardListener extends RXWallPrizeRewardListener {
  @Override
  void onReward(String unitId);
}
