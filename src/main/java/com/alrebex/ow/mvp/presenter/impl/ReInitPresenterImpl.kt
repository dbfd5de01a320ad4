package com.alrebex.ow.mvp.presenter.impl

import com.alrebex.ow.api.RXWallImpl
import com.alrebex.ow.bus.BusManager
import com.alrebex.ow.entity.OWConfig
import com.alrebex.ow.mvp.presenter.ReInitPresenter
import com.alrebex.ow.mvp.view.OfferWallView

class ReInitPresenterImpl(private val view: OfferWallView) : ReInitPresenter<OfferWallView> {

    /**
     * Without its config the wall can't be shown again: it closes. Otherwise the user's offer-wall state is
     * set up again (as at setUserId) and the pages reload ("pr").
     */
    override fun reInit(config: OWConfig?, userId: String) {
        if (config == null) {
            view.close()
            return
        }
        val wall = RXWallImpl.getInstance()
        // An empty [userId] falls back to the stored one; with both empty the wall closes.
        val id = userId.ifEmpty { wall.userId }
        if (id.isEmpty()) {
            view.close()
            return
        }
        // Set before the reload, as every WallRequest.post reads the user id at call time.
        wall.userId = id
        // the observers ignore null: a wall opened later must not reload from the sticky value
        BusManager.channel("pr").post(true)
        BusManager.channel("pr").post(null)
    }
}
