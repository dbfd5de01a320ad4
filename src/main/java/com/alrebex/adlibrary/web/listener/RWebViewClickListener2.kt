package com.alrebex.adlibrary.web.listener

fun interface RWebViewClickListener2 {

    fun onClick()
}
