/*
 * onCreate asks the subclass for the offer; when there is none, it hands over to
 * onVideoUnavailable. Otherwise it builds a player screen (video view, loading overlay, close
 * button), or adds a close button and click handling to the image layout from the subclass.
 * Playback starts again on each resume until progress reaches 100, and the player is released on
 * pause and destroy. Progress updates fire the midpoint and complete tracking once each and report
 * to the ad controller. On completion, the close button gives way to the end card.
 */
package com.alrebex.playercommon.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView

import com.alrebex.RXError
import com.alrebex.SdkCore
import com.alrebex.cache.database.entity.OfferVideo
import com.alrebex.cache.database.entity.Setting
import com.alrebex.cache.database.entity.Template
import com.alrebex.cache.database.repository.TemplateRepository
import com.alrebex.open.R
import com.alrebex.playercommon.business.PlayerCallback
import com.alrebex.playercommon.business.VideoCache
import com.alrebex.net.HttpClient
import com.alrebex.rcommonlib.ext.DimensionUtil
import com.alrebex.rcommonlib.utils.RXLogUtil
import com.alrebex.utils.AdUtils
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import org.json.JSONException
import org.json.JSONObject

/**
 * The screen of an interstitial or rewarded video: plays the offer's video (or lets the subclass lay out
 * an image offer), shows the close button per the unit's Setting and the end card when the video is over.
 */
abstract class BaseVideoActivity : Activity() {

    companion object {
        const val EXTRA_UNIT_ID = "unit_id"

        /**
         * Starting from the application context needs FLAG_ACTIVITY_NEW_TASK, since Android
         * requires it to start an activity outside an activity context.
         */
        fun start(activityClass: Class<out BaseVideoActivity>, unitId: String) {
            val activity = SdkCore.getInstance().getCurrentActivity()
            val context: Context = activity ?: SdkCore.getInstance().getContext()
            val intent = Intent(context, activityClass).putExtra(EXTRA_UNIT_ID, unitId)
            if (activity == null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Empty when the intent has no unit id; template is looked up from it on first access.
     */
    val unitId: String by lazy { intent.getStringExtra(EXTRA_UNIT_ID) ?: "" }

    val template: Template by lazy { TemplateRepository.getTemplate(unitId) }

    var offerVideo: OfferVideo? = null
        private set

    /** How much of the video has been played, 0 to 100. */
    var progress = 0
        private set

    private var rootView: FrameLayout? = null
    private var videoView: RoulaxVideoView? = null
    private var loadingView: VideoLoadingView? = null
    private var closeView: View? = null
    private var endCardView: EndCardView? = null
    /**
     * Guards the start ping and onVideoStart, since playVideo runs again on each resume.
     */
    private var videoStarted = false
    private var midpointTracked = false

    /**
     * Overrides Activity.isImmersive; true makes onCreate set full-screen and sticky-immersive
     * flags.
     */
    abstract override fun isImmersive(): Boolean

    abstract fun getAdController(): PlayerCallback?

    abstract fun loadOfferVideo(): OfferVideo?

    abstract fun getSetting(): Setting

    abstract fun onVideoUnavailable()

    abstract fun onCloseRequested()

    abstract fun usesVideoPlayer(): Boolean

    /** Lays out the offer when it is not played as a video. */
    open fun onSetupSkipped() {}

    /**
     * Runs after the controller's onVideoComplete and before the end card is added.
     */
    open fun onVideoCompleted() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Returns before any content view is set; the subclass decides how the screen ends.
        val offer = loadOfferVideo()
        if (offer == null) {
            onVideoUnavailable()
            return
        }
        offerVideo = offer
        if (isImmersive()) {
            enterImmersive()
        }
        // For image offers, onSetupSkipped must set the layout before setupImage, which takes the
        // content frame's first child as the clickable creative.
        if (usesVideoPlayer()) {
            setupPlayer()
        } else {
            onSetupSkipped()
            setupImage()
        }
    }

    @Suppress("DEPRECATION")
    private fun enterImmersive() {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    private fun setupImage() {
        val content = findViewById<ViewGroup>(android.R.id.content)
        // When onSetupSkipped set no layout, getChildAt returns null and only the close button is
        // added.
        content.getChildAt(0)?.setOnClickListener { onAdClick() }
        addCloseView(content)
    }

    private fun setupPlayer() {
        val root = FrameLayout(this)
        val video = RoulaxVideoView(this).apply {
            id = R.id.roulax_video_player
            listener = playerListener
            progressUpdateListener = ::onVideoProgress
            setOnClickListener { onAdClick() }
        }
        root.addView(video, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        val loading = VideoLoadingView(this)
        root.addView(loading, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // The close button is added last, so it is drawn above the video and the loading view.
        setContentView(root)
        addCloseView(root)
        rootView = root
        videoView = video
        loadingView = loading
    }

    private fun addCloseView(parent: ViewGroup) {
        val size = DimensionUtil.dpToPx(this, 40f)
        val margin = DimensionUtil.dpToPx(this, 16f)
        val close = ImageView(this).apply {
            id = R.id.roulax_video_close
            setImageResource(R.drawable.ic_rsdk_back)
            contentDescription = getString(R.string.roulax_close)
            setOnClickListener { onCloseRequested() }
        }
        parent.addView(close, FrameLayout.LayoutParams(size, size).apply {
            setMargins(margin, margin, margin, margin)
        })
        AdUtils.applyCloseStyle(close, getSetting())
        closeView = close
    }

    private fun playVideo() {
        val offer = offerVideo ?: return
        val video = videoView ?: return
        // Plays the cached file when VideoCache has one, else streams the resolved URL.
        val mediaSource = ProgressiveMediaSource.Factory(DefaultDataSourceFactory(this))
            .createMediaSource(MediaItem.fromUri(VideoCache.uriOf(offer.videoUrl)))
        video.play(this, mediaSource)
        if (!videoStarted) {
            videoStarted = true
            trackVideo("start")
            getAdController()?.onVideoStart(offer)
        }
    }

    /**
     * The loading overlay follows buffering. A playback error reports ERROR_CODE_VIDEO_PLAY_FAIL
     * with the player's message, or a fixed text when there is none, and ends the screen.
     */
    private val playerListener = object : Player.EventListener {
        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                Player.STATE_BUFFERING -> loadingView?.visibility = View.VISIBLE
                Player.STATE_READY, Player.STATE_ENDED -> loadingView?.visibility = View.GONE
            }
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            getAdController()?.onError(
                offerVideo,
                RXError(RXError.ERROR_CODE_VIDEO_PLAY_FAIL, error.message ?: "Video Play Fail")
            )
            finish()
        }
    }

    private fun onVideoProgress(value: Int, remaining: Int) {
        // Once progress reaches 100, later updates are ignored, so completion runs once. E.g.
        // updates 48, 52 and 100 fire midpoint at 52 and completion at 100; a later 100 does
        // nothing.
        if (progress >= 100) {
            return
        }
        // Clamped so a value outside 0 to 100 from the view is held at the nearest bound.
        progress = value.coerceIn(0, 100)
        if (progress >= 50 && !midpointTracked) {
            midpointTracked = true
            trackVideo("midpoint")
        }
        getAdController()?.onVideoProgress(offerVideo, progress)
        if (progress >= 100) {
            completeVideo()
        }
    }

    private fun completeVideo() {
        val offer = offerVideo ?: return
        // Released through post, after the current callback returns, rather than inside the view's
        // own progress callback.
        videoView?.let { video -> video.post { video.release() } }
        trackVideo("complete")
        getAdController()?.onVideoComplete(offer)
        onVideoCompleted()
        showEndCard(offer)
    }

    private fun showEndCard(offer: OfferVideo) {
        loadingView?.visibility = View.GONE
        // The close button goes when the end card arrives; back still closes because endCardView
        // is then set.
        closeView?.let { (it.parent as ViewGroup?)?.removeView(it) }
        val endCard = EndCardView(this, offer, getSetting(), getAdController())
        endCard.setOnClickListener { onAdClick() }
        rootView?.addView(endCard, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        endCardView = endCard
    }

    /** Pings the offer's ad_tracking URLs of a video event (start, midpoint, complete). */
    private fun trackVideo(event: String) {
        // ad_tracking is a JSON object keyed by event name. The event's array goes to pingAll as
        // JSON text; a missing key pings nothing, and malformed JSON is only logged.
        val tracking = offerVideo?.adTracking
        if (tracking.isNullOrEmpty()) {
            return
        }
        try {
            JSONObject(tracking).optJSONArray(event)?.let { HttpClient.pingAll(it.toString()) }
        } catch (e: JSONException) {
            RXLogUtil.d("bad ad_tracking: ${e.message}")
        }
    }

    private fun onAdClick() {
        getAdController()?.onClick(offerVideo)
    }

    override fun onResume() {
        super.onResume()
        // A finished video isn't played again when the user returns to the end card.
        if (progress < 100) {
            playVideo()
        }
    }

    override fun onPause() {
        super.onPause()
        // The player is released here and rebuilt by playVideo on the next resume.
        videoView?.release()
    }

    override fun onDestroy() {
        super.onDestroy()
        videoView?.release()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back closes the ad only once the close button is there
        if (closeView?.visibility == View.VISIBLE || endCardView != null) {
            // Otherwise back is ignored; super.onBackPressed is never called, so the screen ends
            // only through onCloseRequested.
            onCloseRequested()
        }
    }
}
