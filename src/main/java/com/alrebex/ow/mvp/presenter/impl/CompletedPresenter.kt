/*
 * Reports each impression of a completed My Apps card to OWTracker under the unit and resource of
 * its config; card_id is the position plus one, so the first card reports 1.
 */
package com.alrebex.ow.mvp.presenter.impl

import com.alrebex.ow.entity.OWConfig
import com.alrebex.ow.mvp.model.entity.OnGoingBean
import com.alrebex.ow.mvp.view.CompletedView
import com.alrebex.ow.track.OWTracker

/**
 * The completed list of My Apps (MyAppsPresenter loads it).
 */
class CompletedPresenter(private val view: CompletedView, private val config: OWConfig) {

    fun onItemCompleteExposure(position: Int, item: OnGoingBean) {
        OWTracker.track(
            "ow_ma_completed_impression", config.unitId, config.resourceId,
            mutableMapOf("offer_id" to item.offerId, "card_id" to position + 1)
        )
    }
}
