package com.alrebex.click.bean

import android.content.Context
import com.alrebex.bean.AdInfo

/**
 * A clickable offer; of its members, ClickHandler reads only the AdInfo.
 */
interface AdOffer {

    fun getApplicationContext(): Context

    fun getOtherContent(): String

    fun getAdInfo(): AdInfo

    fun getUa(): String
}
