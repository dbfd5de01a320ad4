package com.alrebex.ow.core.bean

/** Whether the observed app was in the foreground at the last usage scan. */
enum class UsageStatus {
    FOREGROUND,
    BACKGROUND
}
