package com.vellenix.downloader

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app here, as the README says (`mvn -B test -Dtest=HomeScreenLauncher`): the stand-in
 * API from stubs/, then MainActivity under Robolectric against it as on a fresh install; prints
 * what the Home screen shows and stops the stand-in. A launcher, not a test: `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner::class)
class HomeScreenLauncher {
    @Test
    fun launch() {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val api = ProcessBuilder(java, "stubs/ApiServer.java").redirectErrorStream(true).start()
        try {
            // The stand-in's first line says that it listens (or why it could not start).
            println(api.inputStream.bufferedReader().readLine())
            val activity = launchMainActivity(firstRun = true)
            val status = activity.findViewById<TextView>(R.id.txtApiStatus)
            waitFor { status.text != "Conectando..." }
            val screens = mapOf("Início" to R.id.screenHome, "Downloads" to R.id.screenDownloads, "Ajuda" to R.id.screenHelp)
            println("Tela: " + screens.filterValues { activity.findViewById<View>(it).visibility == View.VISIBLE }.keys)
            println("Nome: " + activity.findViewById<TextView>(R.id.txtAppName).text)
            println("Boas-vindas: " + activity.findViewById<TextView>(R.id.txtWelcome).text)
            println("Status da API: " + status.text)
            println("Código: " + activity.findViewById<TextView>(R.id.inputCode).hint + " / " + activity.findViewById<TextView>(R.id.btnGo).text)
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let {
                println("Mensagem aberta: " + it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text)
            }
        } finally {
            api.destroy()
            api.waitFor()
        }
    }
}
