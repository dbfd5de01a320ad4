/*
 * Shows a splash ad as a full layout: it inflates a portrait or landscape template, fills it with
 * the bound offer's image and call-to-action, places a skip button that counts down, and can show
 * a shake hint backed by the accelerometer. bindOffer must run before renderView, because
 * rendering and every event read offerSplash. When the window becomes visible, the view registers
 * the sensor, checks visibility once to report show success or failure, and starts the countdown
 * once; when hidden, it unregisters the sensor. Clicks, dismissals (timer end or skip), show
 * results and shakes all reach the single SplashEventListener. onMeasure rotates the layout when
 * its measured shape contradicts the template.
 */
package com.alrebex.splash

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.alrebex.RXError
import com.alrebex.cache.database.entity.OfferSplash
import com.alrebex.cache.database.entity.Setting
import com.alrebex.cache.database.entity.Template
import com.alrebex.open.R
import com.alrebex.out.RXAdInfo
import com.alrebex.rcommonlib.ext.load
import com.bumptech.glide.Glide
import com.alrebex.rcommonlib.utils.RXLogUtil
import com.alrebex.rcommonlib.utils.ViewUtil

@SuppressLint("ViewConstructor")
class RXSplashView(
    private val unitSetting: Setting,
    private val template: Template,
    private val activity: Activity
    ) : ConstraintLayout(activity), SensorEventListener {

    companion object {
        private const val SKIP_TEXT = "Skip"
        private const val COUNTDOWN_SKIP_TEXT = "Skip in %s"
    }

    /**
     * Lateinit, so reading it before bindOffer throws; renderView and every notify path depend on
     * it.
     */
    internal lateinit var offerSplash: OfferSplash
    private val canSkip = true
    /**
     * Built on the first event from the offer's unitId; binding another offer afterwards does not
     * change it.
     */
    private val rxAdInfo by lazy {
        RXAdInfo(offerSplash.unitId)
    }
    /**
     * Keeps the timer to one creation per view, even though the window can become visible many
     * times.
     */
    private var isStartCountDown = false

    private var mEventListener: SplashEventListener? = null
    private var mCountDownTimer: CountDownTimer? = null
    private lateinit var mSkipView: TextView

    /**
     * Previous sample time and accelerometer reading. Starting at zero means the first sample's
     * elapsed time is the whole epoch time, so its speed ratio is near zero and never counts as a
     * shake.
     */
    private var lastUpdateTime = 0L
    private var lastX = 0f
    private var lastY = 0f
    private var lastZ = 0f

    private var sensorManager: SensorManager? = null
    private var sensor: Sensor? = null

    private var isTemplate = true
    /**
     * Minimum milliseconds between processed sensor samples.
     */
    private val updateInterval = 120

    /**
     * Empties the layout and detaches from any parent so renderView can inflate fresh content.
     */
    private fun clearViews() {
        removeAllViews()
        if (parent != null) {
            (parent as ViewGroup).removeView(this)
        }
    }

    /**
     * Does nothing unless shackEnable is 1; the manager and accelerometer are fetched once and
     * reused, but registration repeats on each visible transition.
     */
    private fun initSensor() {
        if (unitSetting.shackEnable != 1) {
            return
        }
        if (sensorManager == null) {
            sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        }
        if (sensor == null) {
            sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        }
        sensorManager!!.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    private fun notifyClick() {
        mEventListener?.onClick(rxAdInfo)
    }

    /**
     * The view is hidden and detached before the listener hears of it; isSkip is true only from
     * the skip button.
     */
    private fun notifyDismiss(isSkip: Boolean = false) {
        visibility = View.GONE
        if (parent != null) {
            (parent as ViewGroup).removeView(this)
        }
        mEventListener?.onDismiss(rxAdInfo, isSkip)
    }

    private var isNotifiedShow = false

    /**
     * Reports at most once per view. The check is posted so it runs after the pending layout pass;
     * at least 60% of the view must be showing and the view must be visible, otherwise the
     * countdown timer is cancelled and a failure is reported.
     */
    private fun notifyShow() {
        if (isNotifiedShow) {
            return
        }
        isNotifiedShow = true
        post {
            if (ViewUtil.isVisibleRatio(this, 0.6f) && ViewUtil.isVisible(this)){
                mEventListener?.onShowSuccess(rxAdInfo)
            } else {
                mCountDownTimer?.cancel()
                mEventListener?.onShowFailure(rxAdInfo, RXError.AD_LESS_SHOW_LOCATION)
            }
        }
    }

    private fun releaseListener() {
        if (unitSetting.shackEnable != 1) {
            return
        }
        sensorManager?.unregisterListener(this, sensor)
    }

    private var isFinishCountDown = false
    /**
     * Runs closeButtonDelayTime seconds with a tick every 500 ms. The label rounds up: 2300 ms
     * left gives 2300/1000 + 1 = "Skip in 3", 800 ms gives "Skip in 1". At the end it dismisses
     * without the skip flag.
     */
    private fun startCountdown() {
        if (isStartCountDown) {
            return
        }
        isStartCountDown = true
        mCountDownTimer = object : CountDownTimer(unitSetting.closeButtonDelayTime * 1000L, 500L) {
            override fun onTick(millisUntilFinished: Long) {
                mSkipView.post {
                    mSkipView.text = COUNTDOWN_SKIP_TEXT.format(
                        ((millisUntilFinished/1000) + 1).toString()
                    )
                }
            }

            override fun onFinish() {
                mSkipView.text = SKIP_TEXT
                isFinishCountDown = true
                notifyDismiss()
            }
        }
        isFinishCountDown = false
        // The start is posted to the view's queue; the skip view is made visible unless renderView
        // hid it for an unknown position.
        post {
            if (mSkipView.visibility != View.GONE) {
                mSkipView.visibility = View.VISIBLE
            }
            mCountDownTimer!!.start()
        }
    }


    fun bindOffer(pOfferSplash: OfferSplash) {
        offerSplash = pOfferSplash
    }

    /**
     * Template 10023 picks the portrait layout and 10024 the landscape one; any other id sets
     * isTemplate false and follows the current screen orientation.
     */
    fun renderView() {
        clearViews()
        isTemplate = true
        val layoutId = when (template.templateId) {
            10023 -> {
                RXLogUtil.d("splash 模板-竖屏")
                R.layout.roulax_template_splash_port
            }
            10024 -> {
                RXLogUtil.d("splash 模板-横屏")
                R.layout.roulax_template_splash_land
            }
            else -> {
                RXLogUtil.d("splash 模板-无")
                isTemplate = false
                if (context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    R.layout.roulax_template_splash_port
                } else {
                    R.layout.roulax_template_splash_land
                }
            }
        }

        val splashView = LayoutInflater.from(context).inflate(layoutId, this, true)
        val contentIv = splashView.findViewById<ImageView>(R.id.roulax_splash_content)
        // The image is loaded only for a non-null, non-empty URL.
        offerSplash.preloadImageUrl?.let {
            if (!TextUtils.isEmpty(it)) {
                contentIv.visibility = View.VISIBLE
                contentIv.load(it)
            }
        }

        val ctaTv = splashView.findViewById<TextView>(R.id.roulax_splash_cta)
        // An empty call-to-action is made invisible, still keeping its space, only for
        // non-template layouts; templates keep the layout's own state.
        if (TextUtils.isEmpty(offerSplash.cta)) {
            if (!isTemplate) {
                ctaTv.visibility = View.INVISIBLE
            }
        } else {
            ctaTv.visibility = View.VISIBLE
            // For example, cta "Install" shows as "Install >".
            ctaTv.text = "${offerSplash.cta} >"
        }

        mSkipView = findViewById<TextView>(R.id.roulax_splash_skip)
        val params = mSkipView.layoutParams as LayoutParams
        // Positions are relative to the content image: 1 top-right, 2 bottom-right, 3 top-left, 4
        // bottom-left; any other value hides the skip button.
        when (unitSetting.closeButtonPos) {
            1 -> {
                params.apply {
                    topToTop = R.id.roulax_splash_content
                    rightToRight = R.id.roulax_splash_content
                }
            }

            2 -> {
                params.apply {
                    bottomToBottom = R.id.roulax_splash_content
                    rightToRight = R.id.roulax_splash_content
                }
            }

            3 -> {
                params.apply {
                    topToTop = R.id.roulax_splash_content
                    leftToLeft = R.id.roulax_splash_content
                }
            }

            4 -> {
                params.apply {
                    bottomToBottom = R.id.roulax_splash_content
                    leftToLeft = R.id.roulax_splash_content
                }
            }
            else -> {
                mSkipView.visibility = View.GONE
            }
        }
        mSkipView.setOnClickListener {
            // canSkip is true, so any tap cancels the timer and dismisses as a skip.
            if (canSkip || isFinishCountDown) {
                mCountDownTimer?.cancel()
                notifyDismiss(isSkip = true)
            }
        }
        // A tap anywhere else on the splash reports a click.
        setOnClickListener {
            notifyClick()
        }

        RXLogUtil.d("splash view ${unitSetting.shackEnable} ${unitSetting.shackHint}")
        // The shake hint and its text from shackHint appear only when shackEnable is 1, the same
        // flag that gates the sensor.
        if (unitSetting.shackEnable == 1) {
            splashView.findViewById<View>(R.id.roulax_splash_shack_lay).visibility = View.VISIBLE
            val shackImage = splashView.findViewById<ImageView>(R.id.roulax_splash_shack_hand)
            shackImage.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.parseColor("#4D000000"))
            }
            Glide.with(shackImage.context)
                .asDrawable()
                .load(R.drawable.roulax_splash_shack)
                .into(shackImage)
            splashView.findViewById<TextView>(R.id.roulax_splash_shack_content).text =
                unitSetting.shackHint
        }
    }
    fun setEventListener(eventListener: SplashEventListener) {
        mEventListener = eventListener
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    /**
     * Samples are taken at most every 120 ms. speedRatio is the distance between consecutive
     * readings per elapsed millisecond, times 1000. A change of (3,4,0) over 130 ms gives
     * 5/130*1000 ≈ 38.5, which is no shake; (12,9,0) over 130 ms gives 15 → ≈115.4 > 110, which is
     * a shake. The listener is unregistered before reporting, so each registration yields at most
     * one shake.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        event ?: return
        val currentTimeMillis = System.currentTimeMillis()
        val timeUpdate = currentTimeMillis - lastUpdateTime
        if (timeUpdate < updateInterval) {
            return
        }
        lastUpdateTime = currentTimeMillis
        val values: FloatArray = event.values
        if (values.size < 3) {
            return
        }
        val currentX = values[0]
        val currentY = values[1]
        val currentZ = values[2]

        val deltaX = currentX - lastX
        val deltaY = currentY - lastY
        val deltaZ = currentZ - lastZ
        lastX = currentX
        lastY = currentY
        lastZ = currentZ

        val speed = Math.sqrt((deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ).toDouble())
        val speedRatio = speed / timeUpdate * 1000
        if (speedRatio > 110) {
            //close Sensor
            sensorManager?.unregisterListener(this, sensor)
            mEventListener?.onShake(rxAdInfo)
        }
    }

    /**
     * Visible: register the sensor, report the show once, start the countdown once. Any other
     * state: unregister the sensor.
     */
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility == View.VISIBLE) {
            initSensor()
            notifyShow()
            startCountdown()
        } else {
            releaseListener()
        }
    }

    // Rotates the view when the measured orientation does not match the template's
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (measuredWidth <= 0) {
            return
        }
        // For example, template 10024 measured at 1080x1920 is portrait, so it is measured again
        // with the specs swapped to 1920x1080 and rotated 90°. Then x = (1080-1920)/2 = -420 and y
        // = 420, which centres the rotated view over the original bounds.
        val isMeasureLandscape =  measuredWidth >= measuredHeight
        when (template.templateId) {
            // The portrait template measured as landscape (width ≥ height) is handled the same way
            // with a 270° rotation.
            10023 -> {
                if (!isMeasureLandscape) {
                    return
                }
                RXLogUtil.d("expected portrait template but found landscape view")
                super.onMeasure(heightMeasureSpec, widthMeasureSpec)
                rotation = 270.0f
                x = (measuredHeight.toFloat() - measuredWidth)/2
                y = (measuredWidth.toFloat() - measuredHeight)/2
            }

            10024 -> {
                if (!isMeasureLandscape) {
                    RXLogUtil.d("expected landscape template but found portrait view")
                    super.onMeasure(heightMeasureSpec, widthMeasureSpec)
                    rotation = 90.0f
                    x = (measuredHeight.toFloat() - measuredWidth)/2
                    y = (measuredWidth.toFloat() - measuredHeight)/2
                }
            }
        }
    }

}
