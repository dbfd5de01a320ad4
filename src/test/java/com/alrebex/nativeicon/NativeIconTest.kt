/*
 * Covers native icon ads. loadNativeIcon returns one RXNativeIconAd whose icon URL, impression and
 * click all go to StubServer. Its offer stays stored in the NativeIconDao table under the unit id
 * until the ad is shown. Each test calls initSdk, loads, acts on the ad, and then checks the
 * stub's request log and the callbacks the listener recorded.
 */
package com.alrebex.nativeicon

import android.app.Activity
import android.content.Intent
import com.alrebex.Events
import com.alrebex.RXError
import com.alrebex.RXSDK
import com.alrebex.SdkCore
import com.alrebex.SdkTestBase
import com.alrebex.cache.database.dao.NativeIconDao
import com.alrebex.out.nativeicon.RXNativeIconAd
import com.alrebex.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NativeIconTest : SdkTestBase() {

    /**
     * Blocks until the first callback, success or failure, has been recorded.
     */
    private fun load(unitId: String = "native_icon_unit"): Events {
        val e = Events()
        RXSDK.createRXSdkAd().loadNativeIcon(unitId, e.of())
        await { e.calls.isNotEmpty() }
        return e
    }

    @Test
    fun loadsGivesItsIconCountsTheImpressionAndOpensTheOffer() {
        initSdk()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ad = load().args("success")[1] as RXNativeIconAd
        // The icon resource is the creative's full URL on the stub server.
        assertEquals(StubServer.baseUrl() + "/creative/image.png", ad.getIconResource())

        val e = Events()
        ad.setRXNativeIconListener(e.of())
        ad.onImpression()
        // A second onImpression call adds neither a callback nor another show: only one
        // onAdShowSuccess is recorded.
        ad.onImpression()
        await { StubServer.requests("/track/impression/native_icon_offer_1").isNotEmpty() }
        assertEquals(listOf("onAdShowSuccess"), e.names())

        // click opens the click tracking URL with the unit id through ACTION_VIEW and sends the
        // notice request. No listener callback follows.
        ad.click()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(StubServer.baseUrl() + "/track/click/native_icon_offer_1?unit=native_icon_unit", intent.dataString)
        await { StubServer.requests("/track/notice/native_icon_offer_1").isNotEmpty() }
        assertEquals(listOf("onAdShowSuccess"), e.names())
    }

    @Test
    fun keepsTheOfferCachedUntilShownThenReportsNoBid() {
        initSdk()
        val ad = load().args("success")[1] as RXNativeIconAd
        // Before any impression the stored offer is reused, so this load makes no new /sdk/v1
        // request.
        load()
        assertEquals(1, StubServer.requests("/sdk/v1").size)

        ad.onImpression()
        val dao = NativeIconDao(SdkCore.getInstance().getDatabase())
        // The impression removes the unit's row from the DAO, but asynchronously, so the test
        // polls until it is gone.
        await { dao.getNativeIconByUnitId("native_icon_unit") == null }
        StubServer.setData("/sdk/v1", "native_icon_unit", """{"code":0,"msg":"ok","data":[]}""")
        // The next load has to ask the server, and an empty data array fails with NOT_BID.
        assertEquals(RXError.NOT_BID.code, (load().args("failure")[1] as RXError).code)
        assertEquals(2, StubServer.requests("/sdk/v1").size)
    }
}
