/*
 * Holds a package name together with a Long observation end time.
 */
package com.alrebex.ow.core.bean

data class PackageBean(
    var packageName: String,
    var observeEndTime: Long,
)
