/*
 * Implements the no-argument function type, so each invoke() returns a new ExposureManager for
 * DiscoveryItem.
 */
package com.alrebex.ow.mvp.view.fragment.adapter

import com.alrebex.ow.core.manager.ExposureManager
import com.alrebex.ow.mvp.model.entity.DiscoveryItem

internal object ExposureManagerFactory : () -> ExposureManager<DiscoveryItem> {

    override fun invoke(): ExposureManager<DiscoveryItem> {
        return ExposureManager()
    }
}
