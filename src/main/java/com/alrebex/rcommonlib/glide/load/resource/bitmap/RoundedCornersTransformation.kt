/*
 * Draws the source bitmap through a shader into a rounded-rectangle path, so pixels outside the
 * rounded corners stay transparent. Each corner is rounded or left square according to its flag.
 * The radius and the flags make up the key that equals, hashCode and updateDiskCacheKey all use,
 * so Glide treats two instances with the same settings as one transformation.
 */
package com.alrebex.rcommonlib.glide.load.resource.bitmap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

/**
 * Rounds the corners of the bitmap by [radius] pixels; [setRoundedCorners] chooses which corners.
 */
class RoundedCornersTransformation(context: Context, private val radius: Float) : BitmapTransformation() {

    private var leftTop = true
    private var rightTop = true
    private var leftBottom = true
    private var rightBottom = true

    /**
     * Changing the flags also changes key, and with it equality, hash and the disk cache key.
     */
    fun setRoundedCorners(leftTop: Boolean, rightTop: Boolean, leftBottom: Boolean, rightBottom: Boolean) {
        this.leftTop = leftTop
        this.rightTop = rightTop
        this.leftBottom = leftBottom
        this.rightBottom = rightBottom
    }

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val width = toTransform.width
        val height = toTransform.height
        // The result keeps the source's own size and has alpha, so the cut corners can be
        // transparent.
        val result = pool.get(width, height, Bitmap.Config.ARGB_8888)
        result.setHasAlpha(true)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        val lt = if (leftTop) radius else 0f
        val rt = if (rightTop) radius else 0f
        val rb = if (rightBottom) radius else 0f
        val lb = if (leftBottom) radius else 0f
        val path = Path().apply {
            // The radii go in x,y pairs in the order top-left, top-right, bottom-right,
            // bottom-left; with radius 12 and only the top corners set, the array is
            // 12,12,12,12,0,0,0,0.
            addRoundRect(
                RectF(0f, 0f, width.toFloat(), height.toFloat()),
                floatArrayOf(lt, lt, rt, rt, rb, rb, lb, lb),
                Path.Direction.CW
            )
        }
        val canvas = Canvas(result)
        canvas.drawPath(path, paint)
        // Detaches the canvas from the result bitmap before the bitmap is returned.
        canvas.setBitmap(null)
        return result
    }

    private val key: String
        get() = "$ID(radius=$radius, corners=$leftTop,$rightTop,$leftBottom,$rightBottom)"

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(key.toByteArray(Key.CHARSET))
    }

    override fun equals(other: Any?): Boolean {
        return other is RoundedCornersTransformation && other.key == key
    }

    override fun hashCode(): Int {
        return key.hashCode()
    }

    companion object {
        private const val ID = "com.alrebex.rcommonlib.glide.load.resource.bitmap.RoundedCornersTransformation"
    }
}
