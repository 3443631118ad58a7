package com.vellenix.downloader

import android.content.Intent
import android.os.Environment
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private fun MainActivity.save(name: String, modified: Long, size: Int = 2048) =
        File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name).apply {
            parentFile!!.mkdirs()
            writeBytes(ByteArray(size))
            setLastModified(modified)
        }

    private fun MainActivity.openTab(id: Int): LinearLayout {
        findViewById<View>(id).performClick()
        return findViewById(R.id.downloadsListContainer)
    }

    private fun buttons(view: View): List<Button> = when (view) {
        is Button -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun latestAlert(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    private fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    private fun AlertDialog.press(button: Int) {
        getButton(button).performClick()
        waitFor { !isShowing }
    }

    private fun MainActivity.assertOpensInstallSetting() {
        val intent = shadowOf(this).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:com.vellenix.downloader", intent.dataString)
    }

    @Test
    fun downloadsTabListsNewestFirstAndDeletesAfterConfirmation() {
        val activity = launchMainActivity()
        val older = activity.save("antigo.apk", 1_600_000_000_000)
        val newer = activity.save("novo.zip", 1_700_000_000_000)
        activity.save("vazio.apk", 1_800_000_000_000, size = 0)

        val list = activity.openTab(R.id.btnNavDownloads)
        assertEquals(2, list.childCount)
        assertEquals("novo.zip", ((list.getChildAt(0) as ViewGroup).getChildAt(0) as TextView).text.toString())
        assertTrue(((list.getChildAt(0) as ViewGroup).getChildAt(1) as TextView).text.startsWith("2 KB • "))
        assertEquals(listOf("Apagar"), buttons(list.getChildAt(0)).map { it.text.toString() })
        assertEquals(listOf("Instalar", "Apagar"), buttons(list.getChildAt(1)).map { it.text.toString() })

        buttons(list.getChildAt(1)).last().performClick()
        latestAlert().press(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(older.exists())
        buttons(list.getChildAt(1)).last().performClick()
        latestAlert().press(AlertDialog.BUTTON_POSITIVE)
        assertFalse(older.exists())
        assertEquals(1, list.childCount)

        newer.delete()
        activity.openTab(R.id.btnNavDownloads)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.downloadsEmptyState).visibility)
        activity.findViewById<View>(R.id.btnDownloadsGoHome).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.screenHome).visibility)
    }

    @Test
    fun installAsksForTheGrantThenOpensTheInstallerOnceOnResume() {
        val controller = launchController()
        val activity = controller.get()
        val apk = activity.save("app.apk", 1_700_000_000_000)
        val install = buttons(activity.openTab(R.id.btnNavDownloads).getChildAt(0)).first()

        install.performClick()
        assertEquals("Autorizar instalação", latestAlert().title())
        latestAlert().press(AlertDialog.BUTTON_POSITIVE)
        activity.assertOpensInstallSetting()

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        controller.pause().resume()
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content://com.vellenix.downloader.files/downloads/app.apk", installer.dataString)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        controller.pause().resume()
        assertNull(shadowOf(activity).nextStartedActivity)

        install.performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        apk.delete()
        install.performClick()
        assertEquals("O APK não existe mais no dispositivo.", ShadowToast.getTextOfLatestToast())
        // The internal fallback folder of downloadsDirectory() is shared by the same provider.
        val internal = File(activity.filesDir, "downloads/app.apk")
        assertEquals(
            "content://com.vellenix.downloader.files/internal_downloads/app.apk",
            FileProvider.getUriForFile(activity, "com.vellenix.downloader.files", internal).toString()
        )
    }

    @Test
    fun helpTabOpensTheInstallSetting() {
        val activity = launchMainActivity()
        activity.openTab(R.id.btnNavHelp)
        activity.findViewById<View>(R.id.btnHelpOpenPermissions).performClick()
        activity.assertOpensInstallSetting()
    }

    @Test
    fun firstRunMessageShowsOnceAndOpensTheInstallSetting() {
        val activity = launchMainActivity(firstRun = true)
        val message = latestAlert()
        assertEquals("Downloads e instalação de APK", message.title())
        message.press(AlertDialog.BUTTON_POSITIVE)
        activity.assertOpensInstallSetting()

        launchController(firstRun = true)
        assertSame(message, ShadowDialog.getLatestDialog())
    }

    @Test
    fun changedFooterHostStopsTheAppBehindTheIntegrityDialog() {
        val controller = launchController()
        val activity = controller.get()
        val host = activity.findViewById<ViewGroup>(R.id.protectedCreditHost)
        assertTrue(BrandGuard.verify(host))

        host.addView(View(activity))
        activity.onWindowFocusChanged(true)
        val failure = latestAlert()
        assertEquals("Falha de integridade", failure.title())
        activity.save("app.apk", 1_700_000_000_000)
        controller.pause().resume()
        assertSame(failure, ShadowDialog.getLatestDialog())
        assertEquals(0, activity.findViewById<ViewGroup>(R.id.downloadsListContainer).childCount)

        failure.press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tabsSwitchScreensAndTheDpadMovesBetweenTabsAndContent() {
        val activity = launchMainActivity()
        val tabs = listOf(R.id.btnNavHome, R.id.btnNavDownloads, R.id.btnNavHelp).map { activity.findViewById<TextView>(it) }
        val screens = listOf(R.id.screenHome, R.id.screenDownloads, R.id.screenHelp).map { activity.findViewById<View>(it) }
        tabs.forEachIndexed { index, tab ->
            tab.performClick()
            assertEquals(tabs.map { it === tab }, tabs.map { it.isSelected })
            assertEquals(index, screens.indexOfFirst { it.visibility == View.VISIBLE })
            assertEquals(1, screens.count { it.visibility == View.VISIBLE })
        }

        tabs[0].dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals(View.VISIBLE, screens[0].visibility)
        tabs[2].dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertEquals(View.VISIBLE, screens[2].visibility)
        tabs[2].dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        assertTrue(activity.findViewById<View>(R.id.btnHelpOpenPermissions).isFocused)

        activity.save("a.apk", 1_600_000_000_000)
        activity.save("b.apk", 1_700_000_000_000)
        val list = activity.openTab(R.id.btnNavDownloads)
        val (first, second) = (0..1).map { buttons(list.getChildAt(it)) }
        assertEquals(tabs[1].id, first[0].nextFocusUpId)
        assertEquals(first[0].id, tabs[1].nextFocusDownId)
        assertEquals(first[1].id, first[0].nextFocusRightId)
        assertEquals(first[1].id, second[1].nextFocusUpId)
        assertEquals(second[0].id, first[0].nextFocusDownId)
    }

    @Test
    @Config(qualifiers = "land")
    fun inLandscapeTheDpadMovesRightIntoContentAndCardsLinkLeftToTheTab() {
        val activity = launchMainActivity()
        val help = activity.findViewById<TextView>(R.id.btnNavHelp)
        help.performClick()
        assertFalse(help.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)))
        assertTrue(help.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)))
        assertTrue(activity.findViewById<View>(R.id.btnHelpOpenPermissions).isFocused)

        activity.save("a.apk", 1_700_000_000_000)
        val card = buttons(activity.openTab(R.id.btnNavDownloads).getChildAt(0))
        assertEquals(R.id.btnNavDownloads, card[0].nextFocusLeftId)
        assertEquals(card[0].id, activity.findViewById<View>(R.id.btnNavDownloads).nextFocusRightId)
    }
}
