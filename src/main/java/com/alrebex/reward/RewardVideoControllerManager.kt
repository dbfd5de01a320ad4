package com.alrebex.reward

import java.util.concurrent.ConcurrentHashMap

/**
 * The rewarded video shown for each unit, for its screen to find.
 */
object RewardVideoControllerManager {

    private val controllers = ConcurrentHashMap<String, RewardVideoController>()

    fun putController(controller: RewardVideoController) {
        // A later controller for the same unit replaces the earlier one.
        controllers[controller.unitId] = controller
    }

    fun findController(unitId: String): RewardVideoController? = controllers[unitId]
}
