/*
 * Collects the settings for a floating icon: callbacks, size, drag and status-bar options, and a
 * position given either as absolute values or as percentages. The constructor is private, so
 * instances come only from Builder. Its setters check their arguments, write straight into one
 * shared FlowConfig and return the builder for chaining, and build hands back that same instance.
 */
package com.alrebex.out.flowicon

import com.alrebex.SdkCore
import com.alrebex.out.RXGameListener
import com.alrebex.out.flowicon.interfaces.OnFlowIdelCallback
import com.alrebex.rcommonlib.ext.DimensionUtil

/**
 * Default width and height are 60dp converted to pixels using SdkCore's context, computed when the
 * object is created, so making a Builder reads SdkCore.getInstance().context.
 */
class FlowConfig private constructor(
    var flowIdelCallback: OnFlowIdelCallback? = null,
    var flowEventListener: RXFlowIconEventListener? = null,

    var percentLocation: Pair<Int, Int> = Pair(0, 0),
    var customPercentLocation: Boolean = false,

    var absoluteLocation: Pair<Int, Int> = Pair(0, 0),
    var customAbsoluteLocation: Boolean = false,

    var width: Int = DimensionUtil.dpToPx(SdkCore.getInstance().context, 60f),
    var height: Int = DimensionUtil.dpToPx(SdkCore.getInstance().context, 60f),

    var dragEnable: Boolean = true,
    var immersionStatusBar: Boolean = false,
    var gameListener: RXGameListener? = null
) {
    class Builder {
        private val config = FlowConfig()

        fun setRXGameListener(listener: RXGameListener): Builder {
            config.gameListener = listener
            return this
        }

        fun setFlowEventListener(eventListener: RXFlowIconEventListener): Builder {
            config.flowEventListener = eventListener
            return this
        }

        fun setFlowIdelCallback(callback: OnFlowIdelCallback): Builder {
            config.flowIdelCallback = callback
            return this
        }

        /**
         * Values are stored as given, with no dp conversion, unlike the defaults; zero or a
         * negative value in either dimension throws.
         */
        fun setSize(width: Int, height: Int): Builder {
            if (width <= 0 || height <= 0) {
                throw IllegalArgumentException("Flow icon size must > 0")
            }
            config.width = width
            config.height = height
            return this
        }

        fun setDragEnable(dragEnable: Boolean): Builder {
            config.dragEnable = dragEnable
            return this
        }

        fun setImmersionStatusBar(immersionStatusBar: Boolean): Builder {
            config.immersionStatusBar = immersionStatusBar
            return this
        }

        fun setLocation(x: Int, y: Int): Builder {
            if (x < 0 || y < 0) {
                throw IllegalArgumentException("Flow icon location must be > 0")
            }
            config.absoluteLocation = Pair(x, y)
            config.customAbsoluteLocation = true
            return this
        }

        fun setPercentLocation(xPercent: Int, yPercent: Int): Builder {
            // Both bounds are inclusive, so (0, 100) passes and (101, 50) throws.
            if (xPercent < 0 || xPercent > 100 || yPercent < 0 || yPercent > 100) {
                throw IllegalArgumentException("Flow icon percent location are set incorrectly, xPercent and yPercent must be between 0 and 100")
            }
            config.percentLocation = Pair(xPercent, yPercent)
            config.customPercentLocation = true
            return this
        }

        fun build(): FlowConfig {
            // Returns the builder's own instance, not a copy, so setters called after build still
            // change the returned config, and a second build returns the same object.
            return config
        }
    }
}
