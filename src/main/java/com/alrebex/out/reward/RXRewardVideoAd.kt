/*
 * A loaded reward video: set event and game listeners, check isReady, then show it.
 */
package com.alrebex.out.reward

import com.alrebex.out.RXGameListener

interface RXRewardVideoAd {

    fun setRewardVideoEventListener(listener: RXRewardVideoEventListener)

    fun setRXGameListener(listener: RXGameListener)

    fun isReady(): Boolean

    fun show()
}
