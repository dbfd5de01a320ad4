/*
 * Represents an SDK error as a string code plus a message, and keeps a fixed catalogue of
 * predefined errors. Callers take a shared instance from one of the uppercase getters in the
 * companion, or compare a received code against the ERROR_CODE_ and ERROR_ constants. Because this
 * is a data class, two errors with equal code and message are equal, so a freshly built
 * RXError("9003", "SDK Not Initialized") equals NOT_INITIALIZED.
 */
package com.alrebex

/**
 * Both fields are read-only strings, so the shared instances below can be handed to any caller and
 * none of them can change the other's copy.
 */
data class RXError(
    val code: String,
    val msg: String
) {

    /**
     * Turns integer codes and nullable messages from other layers into this type: RXError(9003,
     * null) gives code "9003" and an empty message rather than a null one.
     */
    constructor(code: Int, msg: String?) : this(code.toString(), msg ?: "")

    companion object {
        // Each predefined error is built once, when the companion is first touched, and the
        // getters further down return these same objects on every access.
        private val emptyAppIdError = RXError("9001", "AppId Empty")
        private val emptyUnitIdError = RXError("9002", "UnitId Empty")
        private val notInitializedError = RXError("9003", "SDK Not Initialized")
        private val initializingError = RXError("9004", "SDK is Initializing")
        private val badInitResponseError = RXError("9005", "Parse Response Error")
        private val appIdNotMatchError = RXError("9006", "AppId Not Match")
        private val notBidError = RXError("9007", "No Bid")
        private val serveError = RXError("9008", "Serve Error")
        private val adRequestingError = RXError("9009", "Ad Requesting")
        private val adLoadTimeoutError = RXError("9010", "Ad Load Timeout")
        private val adOfferError = RXError("9011", "Ad Offer Error")
        private val videoLoadTimeoutError = RXError("9013", "Video Load Timeout")
        private val adLessShowLocationError = RXError("9014", "Exposure Not Enough")
        private val adCacheNullError = RXError("9016", "Ad Cache Null")
        private val interstitialHttpError = RXError("9018", "Interstitial Http Error")
        private val adMissingLibraryError = RXError("9020", "The library of this ad type is missing, please check your implementations")
        private val owUserIdNullError = RXError("9100", "User Id is necessary for OfferWall, please set user id before requesting ad unit")
        private val owRequestFailedError = RXError("9101", "Offer Wall ads request failed, please check your network, and try again later")
        private val noGdprAuthError = RXError("9102", "No Authority for GDPR, init fail.")

        const val ERROR_CODE_EMPTY_APP_ID = "9001"
        const val ERROR_CODE_EMPTY_UNIT_ID = "9002"
        const val ERROR_CODE_NOT_INITIALIZED = "9003"
        const val ERROR_CODE_INITIALIZING = "9004"
        const val ERROR_CODE_BAD_INIT_RESPONSE = "9005"
        const val ERROR_CODE_APP_ID_NOT_MATCH = "9006"
        const val ERROR_CODE_NOT_BID = "9007"
        const val ERROR_CODE_SERVE_ERROR = "9008"
        const val ERROR_CODE_AD_REQUESTING = "9009"
        const val ERROR_CODE_AD_LOAD_TIMEOUT = "9010"
        const val ERROR_CODE_AD_ERROR_OFFER = "9011"
        // Codes 9012 and 9015, like 9017 and 9019 below, exist only as constants with no prebuilt
        // instance, so an RXError carrying them has to be constructed by the caller.
        const val ERROR_CODE_AD_CREATE = "9012"
        const val ERROR_CODE_VIDEO_LOAD_TIMEOUT = "9013"
        const val ERROR_CODE_AD_LESS_SHOW_LOCATION = "9014"
        const val ERROR_CODE_AD_RENDER = "9015"
        const val ERROR_CODE_INTERSTITIAL_UNKNOWN_ERROR = "9019"
        const val ERROR_CODE_MISSING_AD_LIBRARY = "9020"

        const val ERROR_CODE_VIDEO_PLAY_FAIL = "9017"

        const val ERROR_OW_USER_ID_IS_NULL = "9100"
        const val ERROR_OW_REQUEST_FAILED = "9101"
        const val ERROR_NO_GDPR_AUTH = "9102"

        // Each getter returns the single private instance rather than a new object, so reference
        // comparison also holds for errors taken from here.
        val AD_ERROR_OFFER: RXError get() = adOfferError
        val AD_LESS_SHOW_LOCATION: RXError get() = adLessShowLocationError
        val AD_LOAD_TIMEOUT: RXError get() = adLoadTimeoutError
        val AD_REQUESTING: RXError get() = adRequestingError
        val APP_ID_NOT_MATCH: RXError get() = appIdNotMatchError
        val BAD_INIT_RESPONSE: RXError get() = badInitResponseError
        val CACHE_NULL: RXError get() = adCacheNullError
        val EMPTY_APP_ID: RXError get() = emptyAppIdError
        val EMPTY_UNIT_ID: RXError get() = emptyUnitIdError
        val INITIALIZING: RXError get() = initializingError
        val INTERSTITIAL_HTTP_ERROR: RXError get() = interstitialHttpError
        val NOT_BID: RXError get() = notBidError
        val NOT_INITIALIZED: RXError get() = notInitializedError
        val SERVE_ERROR: RXError get() = serveError
        val VIDEO_LOAD_TIMEOUT: RXError get() = videoLoadTimeoutError
        val AD_MISSING_AD_LIBRARY: RXError get() = adMissingLibraryError

        // The 9100-range errors cover offer wall requests and GDPR consent; 9016 and 9018 above
        // have instances here but no matching code constant.
        val OW_USER_ID_IS_NULL: RXError get() = owUserIdNullError
        val OW_REQUEST_FAILED: RXError get() = owRequestFailedError
        val NO_GDPR_AUTH: RXError get() = noGdprAuthError
    }
}
