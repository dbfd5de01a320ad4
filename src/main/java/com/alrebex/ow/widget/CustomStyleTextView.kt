/*
 * Builds styled text in steps. setContent wraps a string in a SpannableString; setBoldContent and
 * changeSizeContent add spans to the first occurrence of a substring; build assigns the result as
 * the text with link movement enabled. setContent must come first: before it, every other call
 * logs an error and does nothing, and calling it again drops any spans added so far. The span
 * methods return this so calls can be chained, and nothing is shown until build runs.
 */
package com.alrebex.ow.widget

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import com.alrebex.ow.widget.theme.OWThemeTextView
import com.alrebex.rcommonlib.utils.DensityUtils
import com.alrebex.rcommonlib.utils.RXLogUtil

class CustomStyleTextView : OWThemeTextView {
    private var spannableContent: SpannableString? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    private fun checkContent(): Boolean {
        if (spannableContent == null) {
            RXLogUtil.e("Use CustomStyleTextView, please setContent first!!!")
            return false
        }
        return true
    }

    fun build() {
        if (!checkContent())
            return
        
        text = spannableContent
        // LinkMovementMethod makes any clickable spans in the text respond to taps.
        movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * withSpacing has a default but spacing does not, so a caller that omits withSpacing must pass
     * spacing by name.
     */
    fun changeSizeContent(
        sizeContent: String,
        size: Int,
        withSpacing: Boolean = true,
        spacing: Int
    ): CustomStyleTextView {
        if (!checkContent())
            return this  
        
        val content = spannableContent!!
        
        // A missing substring leaves the text untouched; only the first occurrence found by
        // indexOf is styled.
        if (!content.contains(sizeContent))
            return this
        
        // size and spacing are given in dp and converted to pixels here.
        val sizeSpan = AbsoluteSizeSpan(DensityUtils.dp2px(context, size))
        val indexLeft = content.indexOf(sizeContent)
        val indexRight = indexLeft + sizeContent.length
        // Example: content "Earn 100 coins" with sizeContent "100" gives indexLeft 5 and
        // indexRight 8, so the size span covers 5 until 8. The spacing spans below then cover 0
        // until 4 and 9 until 14.
        content.setSpan(sizeSpan, indexLeft, indexRight, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        
        if (withSpacing) {
            val spacingPx = DensityUtils.dp2px(context, spacing)
            if (indexLeft > 1) {
                content.setSpan(SpaceSpan(spacingPx), 0, indexLeft - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            if (indexRight < content.length) {
                content.setSpan(
                    SpaceSpan(spacingPx),
                    indexRight + 1,
                    content.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
        }
        
        return this
    }

    fun setBoldContent(boldContent: String): CustomStyleTextView {
        if (!checkContent())
            return this

        // Same rule as changeSizeContent: absent text is a no-op, and only the first match is made
        // bold.
        if (!spannableContent!!.contains(boldContent))
            return this

        val styleSpan = StyleSpan(Typeface.BOLD)
        val indexLeft = spannableContent!!.indexOf(boldContent)
        val indexRight = indexLeft + boldContent.length
        spannableContent!!.setSpan(styleSpan, indexLeft, indexRight, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return this
    }

    fun setContent(content: String): CustomStyleTextView {
        spannableContent = SpannableString(content)
        return this
    }
}
