/*
 * Two callbacks, each given the ad's RXAdInfo: game shown, game started.
 */
package com.alrebex.out

interface RXGameListener {

    fun onGameShow(adInfo: RXAdInfo)

    fun onGameStart(adInfo: RXAdInfo)
}
