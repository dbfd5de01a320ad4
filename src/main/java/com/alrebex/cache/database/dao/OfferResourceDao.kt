/*
 * Keeps, for each offer id, a JSON object that counts how many times each resource id was
 * recorded, and drops that record once its timeStamp has passed. updateResource goes through
 * getOfferResource, so an expired row is deleted there and a fresh one is then inserted.
 */
package com.alrebex.cache.database.dao

import com.alrebex.cache.database.entity.OfferResource
import com.alrebex.rcommonlib.freeza.annotation.Parameter
import com.alrebex.rcommonlib.freeza.BaseDao
import com.alrebex.rcommonlib.freeza.Database
import com.alrebex.rcommonlib.utils.RXLogUtil
import org.json.JSONObject

class OfferResourceDao(db: Database) : BaseDao(db){

    fun getOfferResource(@Parameter(columnName = "offer_id") offerId: String): OfferResource? {
        val offerRes = select (OfferResource::class.java, {
            arrayOf(offerId)
        }, null, null, 1)
        if (offerRes.isNotEmpty()) {
            offerRes[0].also {
                // An expired row is removed right away and the method falls through to return
                // null, so callers see it as absent.
                if (System.currentTimeMillis() > it.timeStamp) {
                    RXLogUtil.d("offer times expired, delete it")
                    delete(OfferResource::class.java, {
                        arrayOf(offerId)
                    }, null)
                } else {
                    return it
                }
            }
        }
        return null
    }

    fun updateResource(@Parameter(columnName = "offer_id") offerId: String, rid: String) {
        // An empty rid is ignored and leaves the record untouched.
        if ("".equals(rid)) {
            return
        }
        getOfferResource(offerId)?.also {
            var newRes = ""
            val oldRes = if (System.currentTimeMillis() > it.timeStamp) "" else it.resource
            oldRes.also { old ->
                val json = JSONObject(old)
                // Example: a stored {"a":2} with rid a becomes {"a":3}; a rid not yet present
                // starts from 0 and becomes 1.
                val time: Int = json.optInt(rid, 0) + 1
                json.put(rid, time)
                newRes = json.toString()
            }
            val newResource = OfferResource(offerId, newRes)
            update(newResource, {
                arrayOf(offerId)
            }, null)
        }?: run {
            var newRes = ""
            JSONObject().also {
                it.put(rid, 1)
                newRes = it.toString()
            }
            val newResource = OfferResource(offerId, newRes)
            insert(newResource)
        }
    }
}
