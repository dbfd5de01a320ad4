package com.alrebex

import com.alrebex.cache.database.dao.SettingDao
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class RXSDKTest : SdkTestBase() {

    @Test
    fun initStoresTheUnitsSettings() {
        initSdk()
        assertNotNull(SettingDao(SdkCore.getInstance().getDatabase()).getSettingByUnitId("banner_unit"))
    }

    @Test
    fun initFailsWithAnEmptyAppId() {
        val events = Events()
        RXSDK.init("", events.of())
        await { events.calls.isNotEmpty() }
        assertEquals("9001", (events.args("onSDKInitFailure")[0] as RXError).code)
    }
}
