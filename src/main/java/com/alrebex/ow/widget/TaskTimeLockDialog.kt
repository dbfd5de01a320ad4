package com.alrebex.ow.widget

import com.alrebex.open.R

/**
 * The notice on a My Apps card whose play time is locked.
 */
internal class TaskTimeLockDialog : TimeLimitDialog(R.string.roulax_owscreens_time_limit2_content)
