package com.vellenix.downloader

import android.app.Dialog
import android.os.Environment
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeAndDownloadTest {
    private val api = TestApi()

    @After
    fun stopApi() {
        api.shutdown()
    }

    private fun MainActivity.search(code: String): Dialog {
        findViewById<EditText>(R.id.inputCode).setText(code)
        findViewById<Button>(R.id.btnGo).performClick()
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun downloadedFile(activity: MainActivity) =
        File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "meu-app-ABC-1.apk")

    @Test
    fun brandingLoadsFromTheApiWhenTheOfflineStatusIsTapped() {
        val activity = launchMainActivity()
        val status = activity.findViewById<TextView>(R.id.txtApiStatus)
        waitFor { status.text == "Sem conexão" }
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Toque no status para tentar novamente."))

        api.start()
        status.performClick()
        waitFor { status.text == "API conectada" }
        assertEquals("Loja Teste", activity.findViewById<TextView>(R.id.txtAppName).text.toString())
        assertEquals("Bem-vindo à loja", activity.findViewById<TextView>(R.id.txtWelcome).text.toString())
        waitFor { "/logo.png" in api.requests }
    }

    @Test
    fun codeFieldCleansTextClearsAndSearches() {
        val activity = launchMainActivity()
        val input = activity.findViewById<EditText>(R.id.inputCode)
        val clear = activity.findViewById<View>(R.id.btnClearCode)
        assertEquals(View.GONE, clear.visibility)

        input.setText("ab c-1!")
        assertEquals("ABC-1", input.text.toString())
        assertEquals(View.VISIBLE, clear.visibility)
        clear.performClick()
        assertEquals("", input.text.toString())
        assertEquals(View.GONE, clear.visibility)

        activity.findViewById<Button>(R.id.btnGo).performClick()
        assertEquals("Digite o código do aplicativo", input.error.toString())
        assertTrue(ShadowDialog.getLatestDialog() == null)

        input.setText("abc-1")
        input.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun knownCodeDownloadsWithProgressThenInstallAndDeleteAreOffered() {
        api.start()
        api.bytesPerTenthOfSecond = 64 * 1024
        val activity = launchMainActivity()
        val dialog = activity.search("ABC-1")
        waitFor { dialog.text(R.id.dialogStatus) == "Download em andamento" }
        assertEquals("Meu App", dialog.text(R.id.dialogName))
        assertEquals("Vellenix · Código ABC-1 · 0.25 MB", dialog.text(R.id.dialogMeta))
        assertTrue(dialog.text(R.id.dialogPercent).contains(" de 256 KB"))

        waitFor { dialog.text(R.id.dialogStatus).startsWith("Download concluído") }
        assertEquals("Download concluído. O APK está pronto para instalar.", dialog.text(R.id.dialogStatus))
        val file = downloadedFile(activity)
        assertTrue(file.readBytes().contentEquals(api.file))
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.btnInstall).visibility)

        dialog.findViewById<Button>(R.id.btnDelete).performClick()
        assertFalse(file.exists())
        assertEquals("Arquivo apagado do dispositivo.", dialog.text(R.id.dialogStatus))
    }

    @Test
    fun unknownCodeAndRefusedKeyShowTheServersMessage() {
        api.start()
        val activity = launchMainActivity()
        val unknown = activity.search("XYZ-9")
        waitFor { unknown.text(R.id.dialogStatus) == "Código não encontrado." }
        assertEquals("Não foi possível iniciar", unknown.text(R.id.dialogPercent))
        unknown.findViewById<Button>(R.id.btnClose).performClick()
        waitFor { !unknown.isShowing }

        api.acceptedKey = "outra-chave"
        val refused = activity.search("ABC-1")
        waitFor { refused.text(R.id.dialogStatus) == "Chave da API inválida." }
    }

    @Test
    fun closingTheDialogMidDownloadCancelsAndRemovesThePartialFile() {
        api.start()
        api.file = ByteArray(4 * 1024 * 1024)
        api.bytesPerTenthOfSecond = 32 * 1024
        val activity = launchMainActivity()
        val dialog = activity.search("ABC-1")
        val file = downloadedFile(activity)
        waitFor { file.length() > 0L }

        dialog.findViewById<Button>(R.id.btnClose).performClick()
        assertFalse(dialog.isShowing)
        waitFor { !file.exists() }
        Thread.sleep(300)
        assertFalse(file.exists())
    }
}
