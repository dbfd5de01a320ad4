/*
 * Filters clicks by the uptime clock: onClick accepts a click only when no click was accepted
 * within the interval before it, and passes accepted clicks to onSingleClick, which subclasses
 * implement.
 */
package com.alrebex.ow.tools;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that drops the clicks following an accepted one within the interval.
 */
public abstract class DebounceClickListener implements View.OnClickListener {

    private static final long DEFAULT_INTERVAL = 500L;

    private final long interval;

    private long lastClickTime = 0L;

    public DebounceClickListener() {
        this(DEFAULT_INTERVAL);
    }

    public DebounceClickListener(long interval) {
        this.interval = interval;
    }

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // Zero means nothing was accepted yet, so the first click passes. With 500 ms, clicks at
        // 1000, 1300 and 1600 ms: the first and third pass, because a dropped click doesn't move
        // lastClickTime.
        if (lastClickTime != 0L && now - lastClickTime < interval) {
            return;
        }
        lastClickTime = now;
        onSingleClick(v);
    }

    public abstract void onSingleClick(View v);
}
