package com.alrebex.adlibrary.web.javascript

abstract class JavaScriptBridge {

    /** The name the page reaches this bridge by (window.<name>). */
    val bridgeName: String
        get() = setBridgeName()

    /**
     * bridgeName calls this on every read, so it should return the same name each time.
     */
    abstract fun setBridgeName(): String
}
