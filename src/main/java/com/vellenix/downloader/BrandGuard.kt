/*
 * Places a fixed text label in an empty footer view and checks that it has not been altered.
 * value() unmasks an integer table into the label text and throws unless its SHA-256 matches a
 * stored hex digest. attach adds the label, tags both label and host with that hex string, then
 * calls verify. verify re-checks the child count, both tags, the text and the content description,
 * and returns false on any exception.
 */
package com.vellenix.downloader

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import java.security.MessageDigest

object BrandGuard {

    /**
     * XORing each entry with MASK gives one character of the label text.
     */
    private val payload = intArrayOf(
        63, 62, 40, 62, 53, 45, 52, 55, 45, 50, 63, 52, 123, 43, 52, 41,
        123, 15, 19, 30, 29, 14, 23, 23
    )

    /**
     * The 64 hex characters are parsed two at a time into the 32-byte SHA-256 digest that the
     * decoded text must match.
     */
    private val digestHex = charArrayOf(
        '5','3','4','a','c','b','c','f','a','1','e','d','1','0','0','0',
        'b','9','3','c','c','c','2','3','3','f','8','d','8','9','9','1',
        'b','3','5','3','7','5','9','7','d','1','f','c','9','c','a','0',
        '1','d','6','c','a','3','d','3','5','f','9','e','d','2','b','a'
    )

    private fun value(): String {
        val decoded = payload.map { (it xor MASK).toChar() }.joinToString("")
        val digest = MessageDigest.getInstance("SHA-256").digest(decoded.toByteArray(Charsets.UTF_8))
        val expected = digestHex.concatToString()
            .chunked(2)
            .map { it.toInt(16).toByte() }
            .toByteArray()
        // Changing any table entry changes the digest, so the comparison fails and the label is
        // never returned.
        if (!MessageDigest.isEqual(digest, expected)) throw SecurityException("Brand integrity failure")
        return decoded
    }

    fun attach(context: Context, host: ViewGroup) {
        // The host must start empty, so a second attach on the same host throws.
        if (host.childCount != 0) throw SecurityException("Protected footer host changed")
        val stamp = value()
        val signature = digestHex.concatToString()

        val label = TextView(context).apply {
            text = stamp
            contentDescription = stamp
            setTextColor(Color.parseColor("#8D95A2"))
            textSize = 10f
            gravity = Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD)
            letterSpacing = 0.035f
            tag = signature
            isFocusable = false
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        host.tag = signature
        host.addView(label)
        if (!verify(host)) throw SecurityException("Protected footer could not be verified")
    }

    fun verify(host: ViewGroup): Boolean {
        return runCatching {
            val signature = digestHex.concatToString()
            // An empty host gives a null first child, so verify returns false here.
            val label = host.getChildAt(0) as? TextView ?: return false
            host.childCount == 1 &&
                host.tag == signature &&
                label.tag == signature &&
                label.text.toString() == value() &&
                label.contentDescription?.toString() == value()
        }.getOrDefault(false)
    }

    private const val MASK = 0x5B
}
