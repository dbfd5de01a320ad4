/*
 * Stores a replacement host for each id in the rx_ow_domain table and uses it to move URLs onto
 * that host.
 */
package com.alrebex.ow.core.bean

import android.text.TextUtils
import android.webkit.URLUtil
import com.alrebex.rcommonlib.freeza.annotation.ColumnInfo
import com.alrebex.rcommonlib.freeza.annotation.Entity
import com.alrebex.rcommonlib.freeza.annotation.PrimaryKey
import java.net.MalformedURLException
import java.net.URL

@Entity(tableName = "rx_ow_domain")
data class AreaDomain(
    @PrimaryKey @ColumnInfo(name = "id") var id: String = "",
    @ColumnInfo(name = "domain") var domain: String = "",
    @ColumnInfo(name = "update_time") var updateTime: Long = 0L
) {

    /**
     * Replaces the first literal occurrence of the URL's host text with domain, so a host a
     * becomes b while the scheme and path stay the same. The method returns sourceUrl unchanged
     * when the input is empty, when domain is empty, when the URL cannot be parsed, or when the
     * result fails URLUtil.isValidUrl.
     */
    fun fixDomain(sourceUrl: String): String {
        if (TextUtils.isEmpty(sourceUrl)) {
            return sourceUrl
        }

        return try {
            val url = URL(sourceUrl)
            if (TextUtils.isEmpty(domain)) {
                sourceUrl
            } else {
                val host = url.host
                val fixUrl = sourceUrl.replaceFirst(host, domain)
                if (URLUtil.isValidUrl(fixUrl)) {
                    fixUrl
                } else {
                    sourceUrl
                }
            }
        } catch (e: MalformedURLException) {
            sourceUrl
        }
    }
}
