/*
 * Holds the settings for a floating icon, which are built through the nested Builder. Each Builder
 * creates one OWFlowConfig up front, and its setters check their arguments and write straight into
 * that object. build hands back the same object, so setter calls made on the builder afterwards
 * still change it.
 */
package com.alrebex.out.ow.flowicon

import com.alrebex.SdkCore
import com.alrebex.rcommonlib.ext.DimensionUtil

class OWFlowConfig private constructor() {

    /**
     * Stays null unless setOWFlowEventListener is called.
     */
    var flowEventListener: RXOWFlowIconEventListener? = null

    var percentLocation = Pair(0, 0)
    /**
     * Only setPercentLocation sets this to true, which marks percentLocation as chosen by the
     * caller rather than the (0, 0) default.
     */
    var customPercentLocation = false

    var absoluteLocation = Pair(0, 0)
    var customAbsoluteLocation = false

    /**
     * Computed for each instance when it is constructed, using SdkCore's context, so SdkCore must
     * already hold a context when a Builder is created.
     */
    var width: Int = DimensionUtil.dp2px(SdkCore.getInstance().context, 60f)
    var height: Int = DimensionUtil.dp2px(SdkCore.getInstance().context, 60f)
    var dragEnable = true
    var immersionStatusBar = false

    class Builder {

        private val config: OWFlowConfig = OWFlowConfig()

        fun setPercentLocation(xPercent: Int, yPercent: Int): Builder {
            // Both bounds are inclusive: 0 and 100 pass, while -1 or 101 throws.
            if (xPercent !in 0..100 || yPercent !in 0..100) {
                throw IllegalArgumentException("Flow icon percent location are set incorrectly, xPercent and yPercent must be between 0 and 100")
            }
            config.percentLocation = Pair(xPercent, yPercent)
            config.customPercentLocation = true
            return this
        }

        fun setLocation(x: Int, y: Int): Builder {
            // Only negative values are rejected, so (0, 0) is accepted and still sets
            // customAbsoluteLocation.
            if (x < 0 || y < 0) {
                throw IllegalArgumentException("Flow icon location must be > 0")
            }
            config.absoluteLocation = Pair(x, y)
            config.customAbsoluteLocation = true
            return this
        }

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

        fun setOWFlowEventListener(eventListener: RXOWFlowIconEventListener): Builder {
            config.flowEventListener = eventListener
            return this
        }

        fun build(): OWFlowConfig {
            return config
        }

    }
}
