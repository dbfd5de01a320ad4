package com.alrebex.rcommonlib.tools

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object TimerUtil {

    /**
     * Daemon threads do not keep the process alive. Idle threads are reused and new ones made as
     * tasks overlap.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "rx-timer").apply { isDaemon = true }
    }

    /**
     * A new Handler on each access, each posting to the main looper's queue.
     */
    private val mainHandler: Handler
        get() = Handler(Looper.getMainLooper())

    /**
     * Runs the block on a background thread.
     */
    fun execute(block: () -> Unit) {
        executor.execute(block)
    }

    /**
     * Runs the block on the main thread.
     */
    fun post(block: () -> Unit) {
        mainHandler.post(block)
    }

    /**
     * Runs the block on the main thread after the current work.
     */
    fun schedule(block: () -> Unit) {
        // A zero delay still goes through the queue, so the block runs after the current
        // main-thread message.
        schedule(block, 0L)
    }

    /**
     * Runs the block on the main thread after [delayMs] milliseconds.
     */
    fun schedule(block: () -> Unit, delayMs: Long) {
        mainHandler.postDelayed(block, delayMs)
    }

    /**
     * Runs the runnable on the main thread: at once when called there, posted otherwise.
     */
    @JvmStatic
    fun runOnMainThread(runnable: Runnable) {
        // On the main thread the runnable runs synchronously, so its effects are visible when this
        // returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
        } else {
            mainHandler.post(runnable)
        }
    }
}
