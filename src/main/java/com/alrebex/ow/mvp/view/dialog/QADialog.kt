/*
 * Builds a full-screen FAQ panel from three fixed lists of question-and-answer items. It appears
 * by adding itself as a content view of the host activity rather than through a window. show()
 * logs an impression, detaches any earlier attachment, marks the panel shown and registers a back
 * callback. The back button and the system back press both close it through hide(), which is the
 * single detach path. The shown flag and the callback's enabled state are kept in step, so back
 * closes the panel only while it is on screen.
 */
package com.alrebex.ow.mvp.view.dialog

import android.annotation.SuppressLint
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.alrebex.open.R
import com.alrebex.ow.entity.OWConfig
import com.alrebex.ow.mvp.model.entity.QAItem
import com.alrebex.ow.mvp.view.fragment.adapter.QAAdapter
import com.alrebex.ow.track.OWTracker
import com.bumptech.glide.Glide

/**
 * Lint for missing standard view constructors is silenced; the constructor needs the activity and
 * config, so the panel cannot be inflated from XML.
 */
@SuppressLint("ViewConstructor")
class QADialog(private val activity: FragmentActivity, private val owConfig: OWConfig) : FrameLayout(activity) {

    /**
     * Mirrors whether the panel is attached. show() sets it, and hide() clears it only when a
     * parent exists.
     */
    private var shown = false

    /**
     * Starts disabled so it intercepts nothing until show() enables it. Once enabled, it consumes
     * back presses and closes the panel instead of letting the activity handle them.
     */
    private val backPressedCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            if (isShowing()) {
                hide()
            }
        }
    }

    init {
        val rootView = inflate(activity, R.layout.roulax_layout_fragment_qa, this)

        // Each list gets its own adapter with a category key of general, discovery or rewards,
        // passed along with the config. The items are hard-coded English strings, not resources.
        val generalList = rootView.findViewById<RecyclerView>(R.id.roulax_question_rv_1)
        val adapter1 = QAAdapter(activity, owConfig, "general")
        adapter1.setData(
            mutableListOf(QAItem("How does Gamequest work？", "Gamequest rewards you for the time." +
                    "you spend in apps.Pick any apps from your apps feed" +
                    ",play it and profit from the first minute!The longer you play the game,the more rewards " +
                    "tiy will earn." +
                    "You need to open the app you want to play, so we can time and issue rewards for you")))
        generalList.adapter = adapter1

        val discoveryList = rootView.findViewById<RecyclerView>(R.id.roulax_question_rv_2)
        val adapter2 = QAAdapter(activity, owConfig, "discovery")
        adapter2.setData(
            mutableListOf(
                QAItem("I selected an app, but it shows as 'pending'",
                    "When the status of the task is Pending, please wait patiently. Our reward distribution needs the approval of the advertiser. You can continue to play the game. If the advertiser approves, we will distribute the reward to you according to your game time!"),
                QAItem("Why do I not see new apps to collect rewards with?",
                    "Our recommendation system determines whether an app is suitable for you or not. It looks like we currently cannot find a match for your profile or you have already tried all our offers. If you open your game feed again in a few days time, we should have some new apps for you to explore and play!"),
                QAItem("I selected an app-but I keepgetting forwarded to the Play Store!",
                    "Don't worry, this is what should happen! We can only reward your Gamequest if you get the app from the Google Play Store."),
                QAItem("How can I get different apps in my app feed?",
                    "Our recommendation system handpicks those offers that you are guaranteed to love the most! Why don't you try them out to convince yourself? If you don't like the apps for some reasons, you can always come back in a few days time - we add new apps on a regular basis, so they will end up in your suggestions at some point.")))
        discoveryList.adapter = adapter2

        val rewardsList = rootView.findViewById<RecyclerView>(R.id.roulax_question_rv_3)
        val adapter3 = QAAdapter(activity, owConfig, "rewards")
        adapter3.setData(
            mutableListOf(
                QAItem("Why am I not getting rewards?",
                    "Are you sure you already finished the current level completely? If not, keep playing for a few more minutes to get your reward - the \"Installed Apps\" section tells you how much more Gamequest is needed per game. In other cases, it could also be that you already finished all the levels for this game. Why don't you try out a new game?\n\nOtherwise, you might want to refresh the game feed, restart this app or check your network connection - it could be that we have not processed all of your Gamequest yet. We also do not grant rewards for apps that were removed from the device and downloaded again at a later time."),
                QAItem("I played for very long but only got a few coins.",
                    "Keep going, you probably only need to play a few more minutes to get there! Our Gamequest reward mechanism gets more rewarding the longer you play. While you already earn from the first minute, the levels afterwards take a bit longer to complete - but they also give you a lot higher rewards! In your \"Installed Apps\" section, you can see in real-time how long it still takes you to reach your next reward. If you feel like the time isn't moving forward, you can try refreshing the game feed or check your network connection. Probably the system only needs a few more seconds to catch up with you! After you finished the last level, you can no longer earn with your Gamequest - but you can move on to another game and start earning from scratch!"),
                QAItem("I installed an app but it is not shown in my \"Installed Apps\"section",
                    "You were probably just too fast! Please wait for the app to finish downloading to your device and refresh the offerwall. Otherwise please bear in mind that you have to get an app from the Google Play Store after you selected it from your Gamequest game feed. If you have not downloaded the game from the Play Store or you went directly to the Play Store for the download without selecting it from the game feed, we cannot reward your Gamequest."),
                QAItem("Why don't I get rewarded every minute?",
                    "Our Gamequest reward mechanism gets more rewarding the longer you play. While you already earn from the first minute, the levels afterwards take a bit longer to complete - but they also give you a lot higher rewards! In your \"Installed Apps\" section, you can see in real-time how long it still takes you to reach your next reward.")
            )
        )
        rewardsList.adapter = adapter3

        val back = rootView.findViewById<ImageView>(R.id.btn_question_back)
        back.setOnClickListener { hide() }

        // The header image is loaded only when the config has settings with a non-null app image;
        // otherwise the view is left as inflated.
        val imageView = rootView.findViewById<ImageView>(R.id.roulax_question_title_bg)
        owConfig.setting?.appImage?.apply {
            Glide.with(imageView).load(this).into(imageView)
        }
    }

    fun isShowing() = shown

    /**
     * Calling hide() first detaches the panel and removes its callback if it is already attached.
     * A repeated call therefore neither adds the view a second time, which would fail because it
     * already has a parent, nor registers the callback twice. The impression is still tracked on
     * every call.
     */
    fun show() {
        OWTracker.track("ow_sp_impression", owConfig.unitId, owConfig.resourceId)
        hide()
        shown = true
        backPressedCallback.isEnabled = true
        // With the activity as lifecycle owner, the callback is tied to the activity's lifecycle
        // and is dropped if the activity is destroyed while the panel is shown.
        activity.onBackPressedDispatcher.addCallback(activity, backPressedCallback)
        // MATCH_PARENT on both axes makes the panel fill the whole content area.
        activity.addContentView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /**
     * Has no effect when the panel has no parent, as before the first show() or on a second call
     * in a row. In that case shown and the callback are left unchanged.
     */
    fun hide() {
        parent?.also {
            shown = false
            backPressedCallback.isEnabled = false
            // Detaching the callback from the dispatcher lets the next show() add it again without
            // a duplicate registration.
            backPressedCallback.remove()
            (it as ViewGroup).removeView(this)
        }
    }
}
