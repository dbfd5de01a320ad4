/*
 * Counts the foreground time of observed apps from UsageStatsManager events. start posts scanTask
 * on the main looper, and the task reposts itself after each scan. Each scan replays the events
 * since the oldest bean timeStamp, adds the resumed-to-paused spans, counts time up to now for
 * apps still in the foreground, and then moves every timeStamp to now. All maps and beans are
 * touched under the instance lock, which checkCache, addObservedUsage, getUsageBean and the
 * loaders also take. Session listeners and onScan run after the lock is released.
 */
package com.alrebex.ow.core.usage.scanner

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.alrebex.SdkCore
import com.alrebex.ow.core.bean.UsageBean
import com.alrebex.ow.core.bean.UsageStatus

/**
 * Follows the foreground time of the observed offers' apps through UsageStatsManager's events, every
 * [SCAN_INTERVAL] ms on the main thread, and hands the records whose time grew (or that went to the
 * background) to [onScan].
 */
class UsageScanner(private val onScan: (List<UsageBean>) -> Unit) {

    companion object {
        const val SCAN_INTERVAL = 30 * 1000L
    }

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Keyed by package. Insertion order is the order in which changed beans reach onScan.
     */
    private val observed = LinkedHashMap<String, UsageBean>()

    /**
     * One-shot: an entry is removed when its app first resumes, so each listener hears at most one
     * session.
     */
    private val sessionListeners = HashMap<String, (UsageBean) -> Unit>()

    /** Packages in the foreground at the last scan, with the time their counting goes on from. */
    private val foregroundSince = HashMap<String, Long>()

    /**
     * Keeps start from posting scanTask twice; stop removes the pending run.
     */
    private var running = false

    /**
     * The next scan is posted after this one ends, so SCAN_INTERVAL is the gap between the end of
     * one scan and the start of the next.
     */
    private val scanTask = object : Runnable {
        override fun run() {
            scan()
            handler.postDelayed(this, SCAN_INTERVAL)
        }
    }

    fun start() {
        if (running) return
        running = true
        handler.post(scanTask)
    }

    fun stop() {
        running = false
        handler.removeCallbacks(scanTask)
    }

    /** Observes exactly the records of [list] (the stored ones), keeping the time counted in memory. */
    @Synchronized
    fun checkCache(list: List<UsageBean>) {
        val packages = list.map { it.packageName }.toSet()
        // Packages missing from the list stop being observed, together with their session listener
        // and foreground state.
        observed.keys.retainAll(packages)
        sessionListeners.keys.retainAll(packages)
        foregroundSince.keys.retainAll(packages)
        list.forEach { bean ->
            val current = observed[bean.packageName]
            // A known package keeps its in-memory bean object, so the time counted there survives.
            // usageTime takes the larger value, e.g. 90000 in memory against 60000 stored keeps
            // 90000.
            if (current == null) {
                observed[bean.packageName] = bean
            } else {
                current.iconUrl = bean.iconUrl
                current.offerId = bean.offerId
                current.finishedStep = bean.finishedStep
                current.taskListString = bean.taskListString
                current.myReward = bean.myReward
                current.taskAvailableTime = bean.taskAvailableTime
                current.taskId = bean.taskId
                current.taskType = bean.taskType
                current.offerType = bean.offerType
                current.usageTime = maxOf(current.usageTime, bean.usageTime)
            }
        }
    }

    /**
     * Observes [usageBean], counting its app's foreground time from [UsageBean.timeStamp] on;
     * [onNewSession] hears of the first time the app comes to the foreground.
     */
    @Synchronized
    fun addObservedUsage(usageBean: UsageBean, onNewSession: (UsageBean) -> Unit) {
        // Replaces any bean and listener already held for this package.
        observed[usageBean.packageName] = usageBean
        sessionListeners[usageBean.packageName] = onNewSession
    }

    @Synchronized
    fun getUsageBean(packageName: String): UsageBean? {
        return observed[packageName]
    }

    private fun scan() {
        val changed = ArrayList<UsageBean>()
        val sessions = ArrayList<Pair<UsageBean, (UsageBean) -> Unit>>()
        synchronized(this) {
            if (observed.isEmpty()) return
            val now = System.currentTimeMillis()
            // The bean scanned least recently sets the start of the query window.
            val begin = observed.values.minOf { it.timeStamp }
            val added = HashMap<String, Long>()
            queryEvents(begin, now)?.let { events ->
                val event = UsageEvents.Event()
                while (events.hasNextEvent()) {
                    events.getNextEvent(event)
                    val packageName = event.packageName
                    val bean = observed[packageName] ?: continue
                    val time = event.timeStamp
                    when (event.eventType) {
                        UsageEvents.Event.ACTIVITY_RESUMED -> {
                            // A second resume while the app is already counted is ignored. Time
                            // before the bean's timeStamp never counts: a resume at 500 with
                            // timeStamp 1000 starts counting at 1000.
                            if (!foregroundSince.containsKey(packageName)) {
                                foregroundSince[packageName] = maxOf(time, bean.timeStamp)
                                sessionListeners.remove(packageName)?.let { sessions.add(bean to it) }
                            }
                        }
                        UsageEvents.Event.ACTIVITY_PAUSED -> {
                            val since = foregroundSince.remove(packageName)
                            // A pause without a known resume, or one at or before its start, adds
                            // nothing; counting from 1000 with a pause at 4000 adds 3000.
                            if (since != null && time > since) {
                                added[packageName] = (added[packageName] ?: 0L) + (time - since)
                            }
                        }
                    }
                }
            }
            observed.values.forEach { bean ->
                val since = foregroundSince[bean.packageName]
                // Apps still in the foreground get their time up to now, and their start moves to
                // now so the next scan does not count it again, e.g. since 2000 with now 5000 adds
                // 3000.
                if (since != null && now > since) {
                    added[bean.packageName] = (added[bean.packageName] ?: 0L) + (now - since)
                    foregroundSince[bean.packageName] = now
                }
                val time = added[bean.packageName] ?: 0L
                val status = if (since != null) UsageStatus.FOREGROUND else UsageStatus.BACKGROUND
                // Only a change into BACKGROUND reports a bean with no new time, so onScan also
                // hears of an app that has just left the foreground.
                val wentBack = status != bean.usageStatus && status == UsageStatus.BACKGROUND
                bean.currScanUsageTime = time
                bean.usageTime += time
                bean.usageStatus = status
                // This bean's events are read from this moment on at the next scan.
                bean.timeStamp = now
                if (time > 0 || wentBack) {
                    changed.add(bean)
                }
            }
        }
        sessions.forEach { (bean, listener) -> listener(bean) }
        if (changed.isNotEmpty()) {
            onScan(changed)
        }
    }

    private fun queryEvents(begin: Long, end: Long): UsageEvents? {
        val manager = SdkCore.getInstance().context
            .getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager? ?: return null
        return try {
            manager.queryEvents(begin, end)
        } catch (e: SecurityException) {
            null
        }
    }
}
