package com.alrebex.ow.mvp.presenter

import com.alrebex.ow.entity.OWConfig

/**
 * config may be null.
 */
interface ReInitPresenter<V> {

    /** Restores the wall after its process was recreated. */
    fun reInit(config: OWConfig?, userId: String)
}
