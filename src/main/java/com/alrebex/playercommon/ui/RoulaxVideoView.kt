/*
 * Wraps a SimpleExoPlayer in an inflated layout that renders to a SurfaceView inside an
 * AspectRatioFrameLayout. play builds a player on demand, attaches the inner PlayerListener and
 * any public listener, and prepares the media, resuming from a position saved by release. Once the
 * player is ready, updateProgress reports percent played and seconds left, and it reposts itself
 * every updateProgressInterval ms until the video ends or release removes the task. Video size
 * changes set the frame's aspect ratio.
 */
package com.alrebex.playercommon.ui

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout

import com.alrebex.open.R
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.BaseMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.video.VideoListener

import kotlin.math.abs
import kotlin.math.max

class RoulaxVideoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    private lateinit var contentFrame: AspectRatioFrameLayout
    private lateinit var surfaceView: SurfaceView
    private var exoPlayer: SimpleExoPlayer? = null
    /**
     * Read only inside setPlayer, so it must be assigned before play attaches a player.
     */
    var listener: Player.EventListener? = null
    private var progressListener: ((Int, Int) -> Unit)? = null

    init {
        inflate(context, R.layout.roulax_video_view, this)
        contentFrame =
            findViewById(R.id.roulax_exo_content_frame)
        surfaceView =
            findViewById(R.id.roulax_exo_surface_view)
    }

    /**
     * Filled from timeline window 0 when the player becomes ready; updateProgress reads durationMs
     * from it.
     */
    private val window = Timeline.Window()

    private fun updateProgress() {
        exoPlayer?.let {
            val position = it.currentPosition
            val duration = window.durationMs
            // For a position of 15000 ms and a duration of 30000 ms, this gives progress 50 and 15
            // seconds left.
            val progress = (position.toFloat() / duration * 100).toInt()
            val time = ((duration - position) / 1000).toInt()
            progressListener?.invoke(progress, time)
        }
        // The handler is null while the view is detached, so nothing is posted then.
        handler?.postDelayed(queryProgressTask, updateProgressInterval)
    }

    var progressUpdateListener: ((Int, Int) -> Unit)?
        get() = progressListener
        set(value) {
            progressListener = value
        }

    /**
     * A single shared instance, so removeCallbacks in release and on STATE_ENDED cancels the
     * pending post.
     */
    private val queryProgressTask: Runnable by lazy { Runnable { updateProgress() } }

    // Long.MIN_VALUE marks a finished video, C.TIME_UNSET means no position to resume from
    private var resumePosition = C.TIME_UNSET

    var updateProgressInterval: Long = 1000L

    private fun applyVideoAspect(width: Int, height: Int, pixelRatio: Float) {
        if (exoPlayer == null) {
            return
        }
        val contentWidth = width * pixelRatio
        val croppedRatio = contentWidth / height
        // Example: a 1920x1080 video with pixel ratio 1 gives 1.78 and a 1080x1920 view gives
        // 0.56; the gap of about 1.22 is over 0.5, so the shadow is hidden.
        val screenRatio = measuredWidth.toFloat() / measuredHeight
        contentFrame.setAspectRatio(croppedRatio)
        if (abs(croppedRatio - screenRatio) > 0.5) {
            findViewById<View>(R.id.roulax_exo_video_shadow).visibility = GONE
        }
    }

    private fun setPlayer(player: SimpleExoPlayer?) {
        // The old player's listeners and surface are detached before the new one is wired up.
        if (this.exoPlayer == player) {
            return
        }
        this.exoPlayer?.let { player ->
            player.removeListener(playerListener)
            listener?.let { player.removeListener(it) }

            player.videoComponent?.let { videoComponent ->
                videoComponent.removeVideoListener(playerListener)
                videoComponent.clearVideoSurfaceView(surfaceView)
            }
        }
        player?.let {
            it.addListener(playerListener)
            listener?.let { eventListener -> it.addListener(eventListener) }

            it.videoComponent?.let { videoComponent ->
                videoComponent.setVideoSurfaceView(surfaceView)
                videoComponent.addVideoListener(playerListener)
            }
        }
        this.exoPlayer = player
    }

    fun play(context: Context, mediaSource: BaseMediaSource, onPrepared: (() -> Unit)? = null) {
        // A finished video is never replayed, because release keeps Long.MIN_VALUE in place.
        if (resumePosition == Long.MIN_VALUE) {
            return
        }
        if (exoPlayer == null) {
            setPlayer(SimpleExoPlayer.Builder(context).setTrackSelector(DefaultTrackSelector(context)).build())
        }
        exoPlayer?.run {
            playWhenReady = true
            // With a saved position, the player seeks before prepare and is told not to reset that
            // position; onPrepared runs only on this path.
            val resume = resumePosition != C.TIME_UNSET
            if (resume) {
                seekTo(resumePosition)
                onPrepared?.invoke()
            }
            prepare(mediaSource, !resume, false)
        }
    }

    fun release(onReleased: (() -> Unit)? = null) {
        exoPlayer?.let {
            if (resumePosition != Long.MIN_VALUE) {
                // The position and the onReleased call apply only to an unfinished video; max
                // keeps the saved value at C.TIME_UNSET or above.
                resumePosition = max(C.TIME_UNSET, it.contentPosition)
                onReleased?.invoke()
            }
            it.release()
            exoPlayer = null
        }
        handler?.removeCallbacks(queryProgressTask)
    }

    fun setMute(mute: Boolean) {
        exoPlayer?.volume = if (mute) 0f else 1f
    }

    val player: ExoPlayer?
        get() = exoPlayer

    private val playerListener = PlayerListener()

    private inner class PlayerListener : Player.EventListener, VideoListener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, state: Int) {
            super.onPlayerStateChanged(playWhenReady, state)
            when (state) {
                Player.STATE_READY -> {
                    exoPlayer?.currentTimeline?.getWindow(0, window)
                    updateProgress()
                }
                Player.STATE_ENDED -> {
                    // Ending stops the polling, marks the video finished and reports a final 100
                    // percent with 0 seconds left.
                    handler?.removeCallbacks(queryProgressTask)
                    resumePosition = Long.MIN_VALUE
                    progressUpdateListener?.invoke(100, 0)
                }
            }
        }

        override fun onRenderedFirstFrame() {}

        override fun onVideoSizeChanged(
            width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float
        ) {
            applyVideoAspect(width, height, pixelWidthHeightRatio)
        }
    }
}
