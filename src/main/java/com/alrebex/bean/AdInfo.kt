/*
 * Read-only view of an offer's ids, package name, click jump type and URL, and offer type.
 */
package com.alrebex.bean

interface AdInfo {

    fun getOfferId(): String

    fun getUniqueId(): String

    fun getPackageName(): String

    fun getClickJumpType(): Int

    fun getClickJumpUrl(): String

    fun getOfferType(): Int

    fun isWebviewSpider(): Boolean
}
