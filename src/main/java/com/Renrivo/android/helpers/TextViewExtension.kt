/*
 * Makes every regex match of keyword in a TextView's text clickable, passing the matched text to a
 * callback.
 */
package com.Renrivo.android.helpers

import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView

import java.util.regex.Pattern

/**
 * keyword is compiled as a regex; each match gets a URLSpan whose onClick is overridden to call
 * callback with that match.
 */
fun TextView.setTextWithLinkSupport(fullText: String, keyword: String, callback: (String) -> Unit) {
    val builder = SpannableString(fullText)
    val matcher = Pattern.compile(keyword).matcher(builder)
    while (matcher.find()) {
        val url = builder.toString().substring(matcher.start(), matcher.end())

        val clickableSpan = object : URLSpan(fullText) {
            override fun onClick(widget: View) { callback(url) }
        }
        builder.setSpan(clickableSpan, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    text = builder
    // LinkMovementMethod is needed for the spans to receive clicks.
    movementMethod = LinkMovementMethod.getInstance()
}
