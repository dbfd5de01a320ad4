/*
 * Single-method callback for a click on a web view, usable as a lambda.
 */
package com.alrebex.adlibrary.web.listener

fun interface RWebViewClickListener {

    fun onClick()
}
