package com.vellenix.downloader

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun startsOnHomeWithVerifiedFooterAndOfflineStatusWithoutApi() {
        val activity = launchMainActivity()

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.screenHome).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.screenDownloads).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.screenHelp).visibility)
        assertTrue(BrandGuard.verify(activity.findViewById<ViewGroup>(R.id.protectedCreditHost)))
        val status = activity.findViewById<TextView>(R.id.txtApiStatus)
        waitFor { status.text != "Conectando..." }
        assertEquals("Sem conexão", status.text.toString())
    }
}
