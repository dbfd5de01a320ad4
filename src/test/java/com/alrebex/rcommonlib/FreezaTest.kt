package com.alrebex.rcommonlib

import com.alrebex.SdkCore
import com.alrebex.SdkTestBase
import com.alrebex.cache.database.dao.FlowIconDao
import com.alrebex.cache.database.dao.InterstitialDao
import com.alrebex.cache.database.dao.NativeDao
import com.alrebex.cache.database.dao.OfferResourceDao
import com.alrebex.cache.database.dao.RequestTimesDao
import com.alrebex.cache.database.dao.SplashDao
import com.alrebex.cache.database.entity.OfferFlowIcon
import com.alrebex.cache.database.entity.OfferInterstitial
import com.alrebex.cache.database.entity.OfferNative
import com.alrebex.cache.database.entity.OfferSplash
import com.alrebex.cache.database.entity.Setting
import com.alrebex.rcommonlib.freeza.BaseDao
import com.alrebex.rcommonlib.freeza.annotation.ColumnInfo
import com.alrebex.rcommonlib.freeza.annotation.Entity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date

class FreezaTest : SdkTestBase() {

    private val db get() = SdkCore.getInstance().getDatabase()
    private val now = System.currentTimeMillis()

    @Test
    fun splashDaoStoresReadsUpdatesAndDeletesOffers() {
        val dao = SplashDao(db)
        // The offer aged 7200 s, past the 3600 s cache time, is never returned as effective in
        // this test.
        val setting = Setting().apply { adCacheTime = 3600 }
        fun splash(id: String, unit: String, ageSec: Long) = OfferSplash().apply {
            unitId = unit
            offerId = id
            title = id
            // cacheTime is in milliseconds: an ageSec of 10 gives now − 10000.
            cacheTime = now - ageSec * 1000
        }
        dao.addOrUpdateOffer(splash("a1", "A", 10))
        dao.addOrUpdateOffer(splash("a2", "A", 5))
        dao.addOrUpdateOffer(splash("old", "A", 7200))
        dao.addOrUpdateOffer(splash("b1", "B", 1))
        // Among A's fresh offers the most recently cached one wins: a2 at 5 s beats a1 at 10 s.
        assertEquals("a2", dao.getEffectiveOfferByUnitId(setting, "A")!!.offerId)
        assertEquals("b1", dao.getEffectiveOfferByUnitId(setting, "B")!!.offerId)

        // Re-adding a2 replaces its row rather than adding one, so 4 rows remain. Its new age of
        // 20 s makes a1 the newest.
        dao.addOrUpdateOffer(splash("a2", "A", 20).apply { title = "changed" })
        assertEquals(4, dao.select(OfferSplash::class.java).size)
        assertEquals("a1", dao.getEffectiveOfferByUnitId(setting, "A")!!.offerId)

        // Deletion matches offer id and unit together: a2 under B matches nothing, so A's updated
        // a2 stays.
        dao.deleteOfferByOfferId("a1", "A")
        dao.deleteOfferByOfferId("a2", "B")
        assertEquals("changed", dao.getEffectiveOfferByUnitId(setting, "A")!!.title)
        dao.deleteOfferByOfferId("a2", "A")
        // With no fresh offer left, the effective lookup is null, yet getShowOfferByUnitId still
        // returns the expired one.
        assertNull(dao.getEffectiveOfferByUnitId(setting, "A"))
        assertEquals("old", dao.getShowOfferByUnitId(setting, "A")!!.offerId)
    }

    @Test
    fun ormMapsInheritedFieldsAutoKeysAndEntitiesWithoutNoArgConstructor() {
        // inherited columns (OfferBase, OfferVideo) load into the fields, no setter runs
        val interstitials = InterstitialDao(db)
        interstitials.cacheInterstitial(OfferInterstitial().apply {
            unitId = "iu"
            offerId = "i1"
            clickUrl = "https://c.example/i1"
            videoUrl = "https://v.example/i1.mp4"
            price = 1.5
        })
        val loaded = interstitials.getInterstitialByUnitId("iu")!!
        assertEquals("https://c.example/i1", loaded.clickUrl)
        assertEquals("https://v.example/i1.mp4", loaded.videoUrl)
        assertEquals(1.5, loaded.price, 0.0)

        // autoGenerate keys: distinct ids, rows updated by id
        val icons = FlowIconDao(db)
        val setting = Setting()
        // f2 is the newer of the two, by 1000 ms.
        val first = icons.addOfferAndGet(OfferFlowIcon().apply { unitId = "fu"; offerId = "f1"; cacheTime = now - 2000 })
        val second = icons.addOfferAndGet(OfferFlowIcon().apply { unitId = "fu"; offerId = "f2"; cacheTime = now - 1000 })
        assertTrue(first.id > 0)
        assertNotEquals(first.id, second.id)
        // While unclicked, the newer f2 is served; once f2 is updated by id with one click, f1 is
        // served instead.
        assertEquals(second.id, icons.getEffectiveOfferByUnitId(setting, "fu")!!.id)
        icons.updateOfferById(second.apply { clickCounts = 1 })
        assertEquals(first.id, icons.getEffectiveOfferByUnitId(setting, "fu")!!.id)

        // entities without a no-arg constructor
        val natives = NativeDao(db)
        // OfferNative takes its unique id in the constructor, so the ORM must build it without a
        // no-arg constructor. Deleting by that id reports true and leaves the unit empty, which
        // reads back as null rather than as an empty list.
        natives.updateOrAddNative(OfferNative("n_unique").apply { unitId = "nu"; offerId = "n1" })
        assertEquals("n_unique", natives.getNativeByUnitId("nu")!!.single().uniqueId)
        assertTrue(natives.deleteNative("n_unique"))
        assertNull(natives.getNativeByUnitId("nu"))

        val times = RequestTimesDao(db)
        // Each update increments the unit's count and returns it, so the second call gives 2.
        times.updateRequestTimes("ru")
        assertEquals(2, times.updateRequestTimes("ru"))
        assertEquals(2, times.getRequestTimes("ru"))

        val resources = OfferResourceDao(db)
        // Show times are kept per resource and per key, c1 here; two updates give 2.
        resources.updateResource("r1", "c1")
        resources.updateResource("r1", "c1")
        assertEquals(2, resources.getOfferResource("r1")!!.getShowTimes("c1"))
    }

    @Test
    fun ormReadsBackShortCharEnumAndDateColumns() {
        val dao = BaseDao(db)
        // FreezaKinds has only a constructor taking s, so reading back must fill the Short from
        // the row. The Char, enum and Date columns must round-trip to equal values.
        dao.insert(FreezaKinds(7).apply { c = 'x'; state = Thread.State.BLOCKED; date = Date(1234L) })
        val loaded = dao.select(FreezaKinds::class.java).single()
        assertEquals(
            listOf<Any?>(7.toShort(), 'x', Thread.State.BLOCKED, Date(1234L)),
            listOf(loaded.s, loaded.c, loaded.state, loaded.date)
        )
    }
}

/**
 * Entity used only by the type round-trip test. It has no no-arg constructor, and its columns
 * outside the constructor hold a Char, a Thread.State enum and a Date.
 */
@Entity(tableName = "freeza_kinds")
class FreezaKinds(@ColumnInfo(name = "s") var s: Short) {
    @ColumnInfo(name = "c") var c = ' '
    @ColumnInfo(name = "state") var state: Thread.State? = null
    @ColumnInfo(name = "date") var date: Date? = null
}
