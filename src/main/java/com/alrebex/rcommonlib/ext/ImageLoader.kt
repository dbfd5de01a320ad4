package com.alrebex.rcommonlib.ext

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

object ImageLoader {

    /**
     * Loads the image of [url] into [imageView], with the request options that [options] gives, if any.
     */
    fun load(imageView: ImageView, url: String?, options: (() -> RequestOptions)? = null) {
        val request = Glide.with(imageView).load(url)
        // Options is called once per load, so each load builds its own RequestOptions; without
        // options, Glide's defaults apply.
        if (options != null) {
            request.apply(options()).into(imageView)
        } else {
            request.into(imageView)
        }
    }

    fun loadImage(imageView: ImageView, url: String?) {
        load(imageView, url)
    }

    /**
     * Loads the image center-cropped, its corners rounded by [radiusDp] dp.
     */
    fun loadRounded(imageView: ImageView, url: String?, radiusDp: Float) {
        // RoundedCorners takes pixels. CenterCrop runs first, so the corners are cut on the
        // cropped bitmap.
        val radius = DimensionUtil.dpToPx(imageView.context, radiusDp)
        load(imageView, url) { RequestOptions().transform(CenterCrop(), RoundedCorners(radius)) }
    }
}

fun ImageView.load(url: String?, options: (() -> RequestOptions)? = null) {
    ImageLoader.load(this, url, options)
}

fun ImageView.loadImage(url: String?) {
    ImageLoader.loadImage(this, url)
}
