/*
 * Runs a code-based app downloader for phones and TVs. The typed code is normalized and looked up
 * through ApiClient, the matching file is downloaded into the app's downloads folder with a
 * progress dialog, and APKs are handed to the system package installer through FileProvider. Three
 * panes (home, downloads list, help) share one layout and are switched by three navigation tabs,
 * with D-pad focus links wired by hand for both orientations. The single activeCall field holds
 * the network request in flight, and branding load and the download dialog cancel it before
 * starting their own. BrandGuard.attach must succeed in onCreate before any other setup runs, and
 * integrityReady then gates the work done on resume.
 */
package com.vellenix.downloader

import android.app.Dialog
import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import java.io.File
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import okhttp3.Call

class MainActivity : AppCompatActivity() {

    private lateinit var inputCode: EditText
    private lateinit var btnGo: Button
    private lateinit var btnClearCode: ImageButton
    private lateinit var txtAppName: TextView
    private lateinit var txtWelcome: TextView
    private lateinit var txtApiStatus: TextView
    private lateinit var imgLogo: ImageView

    /**
     * The three panes of the single layout; showOnlyScreen keeps exactly one of them visible.
     */
    private lateinit var screenHome: View
    private lateinit var screenDownloads: View
    private lateinit var screenHelp: View
    private lateinit var downloadsEmptyState: View
    private lateinit var downloadsListContainer: LinearLayout

    private lateinit var btnDownloadsGoHome: Button
    private lateinit var btnHelpOpenPermissions: Button
    /**
     * Container handed to BrandGuard.attach in onCreate and to BrandGuard.verify on every focus
     * gain and resume; a failed check ends the activity through the integrity dialog.
     */
    private lateinit var protectedCreditHost: ViewGroup
    private lateinit var navHome: TextView
    private lateinit var navDownloads: TextView
    private lateinit var navHelp: TextView

    /**
     * Built once from ConfigLoader.load(this). isConfigured() is checked before each branding or
     * lookup request, and a false result produces the "API não configurada" status instead of a
     * call.
     */
    private lateinit var apiClient: ApiClient
    /**
     * The one request in flight: the branding load, the code lookup or the download that follows
     * it. loadRemoteBranding and showDownloadDialog cancel it before starting their own,
     * beginDownload replaces the finished lookup with the download, and onDestroy cancels it.
     */
    private var activeCall: Call? = null
    /**
     * APK waiting for the install-from-this-source permission. requestInstall sets it, the
     * dialog's Cancel clears it, and onResume consumes it once canInstallPackages() turns true.
     */
    private var pendingInstallFile: File? = null
    /**
     * True only after attach succeeded and every later verify passed. Only installProtectedCredit
     * sets it to true, and it runs solely from onCreate, so after one failed verify it stays false
     * for the life of the activity.
     */
    private var integrityReady = false
    /**
     * Keeps the failure dialog to a single appearance, although verification runs again on every
     * focus gain and resume.
     */
    private var integrityFailureShown = false
    /**
     * Re-entrancy flag for the input TextWatcher: setText inside afterTextChanged fires the
     * watcher again, and this flag makes that nested call return at once.
     */
    private var changingCodeText = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        inputCode = findViewById(R.id.inputCode)
        btnGo = findViewById(R.id.btnGo)
        btnClearCode = findViewById(R.id.btnClearCode)
        txtAppName = findViewById(R.id.txtAppName)
        txtWelcome = findViewById(R.id.txtWelcome)
        txtApiStatus = findViewById(R.id.txtApiStatus)
        imgLogo = findViewById(R.id.imgLogo)
        // Needs the Context for ConfigLoader, so it is built here rather than at field
        // initialisation.
        apiClient = ApiClient(ConfigLoader.load(this))

        screenHome = findViewById(R.id.screenHome)
        screenDownloads = findViewById(R.id.screenDownloads)
        screenHelp = findViewById(R.id.screenHelp)
        downloadsEmptyState = findViewById(R.id.downloadsEmptyState)
        downloadsListContainer = findViewById(R.id.downloadsListContainer)
        btnDownloadsGoHome = findViewById(R.id.btnDownloadsGoHome)
        btnHelpOpenPermissions = findViewById(R.id.btnHelpOpenPermissions)
        protectedCreditHost = findViewById(R.id.protectedCreditHost)

        // If attach throws, none of the configure steps below run and the failure dialog is the
        // only interactive UI. The tabs stay uninitialised lateinit fields, which is safe here
        // only because onResume and verifyProtectedCredit bail out on integrityReady before
        // touching them.
        if (!installProtectedCredit()) return

        enableImmersiveMode()
        configureNavigation()
        configureInput()
        configureActions()
        configureExtraScreens()
        // Must follow configureNavigation, which assigns navHome, navDownloads and navHelp;
        // reading those lateinit fields earlier throws UninitializedPropertyAccessException.
        configureDpadNavigation()
        loadRemoteBranding()
        showFirstRunPermissionMessage()

        // Posted so it runs after the first layout pass. On TV the soft keyboard is kept from
        // opening just because the field gains focus, and the Go button takes initial focus rather
        // than the text field.
        btnGo.post {
            if (isTelevision()) inputCode.showSoftInputOnFocus = false
            btnGo.requestFocus()
        }
    }

    /**
     * Dialogs and other windows take focus away from the activity, so on every regain the system
     * bars are hidden again and the protected credit is rechecked.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            enableImmersiveMode()
            verifyProtectedCredit()
        }
    }

    /**
     * Does nothing until integrity is established, and stops if verification fails now.
     */
    override fun onResume() {
        super.onResume()
        if (!integrityReady) return
        if (!verifyProtectedCredit()) return
        // Rebuilds the list so files added or removed while the activity was in the background
        // show up.
        refreshDownloadsList()

        pendingInstallFile?.let { file ->
            if (canInstallPackages()) {
                // Cleared before launching, so a later resume cannot start the installer a second
                // time for the same file.
                pendingInstallFile = null
                launchPackageInstaller(file)
            }
        }
    }

    /**
     * Cancels whatever request is still running before the activity goes away.
     */
    override fun onDestroy() {
        activeCall?.cancel()
        super.onDestroy()
    }

    /**
     * Any Throwable from attach, Errors included, counts as a failed integrity check.
     */
    private fun installProtectedCredit(): Boolean {
        return try {
            BrandGuard.attach(this, protectedCreditHost)
            integrityReady = true
            true
        } catch (_: Throwable) {
            showIntegrityFailure()
            false
        }
    }

    /**
     * Once integrityReady is false, returns false at once without calling BrandGuard again; a
     * first failure flips the flag and raises the dialog.
     */
    private fun verifyProtectedCredit(): Boolean {
        if (!integrityReady) return false
        if (BrandGuard.verify(protectedCreditHost)) return true
        integrityReady = false
        showIntegrityFailure()
        return false
    }

    private fun showIntegrityFailure() {
        // Skipped while finishing, since showing a dialog on a finishing activity can fail with a
        // window error.
        if (integrityFailureShown || isFinishing) return
        integrityFailureShown = true
        // Not cancelable, so the only way out is the button, which finishes the activity and
        // removes its task.
        AlertDialog.Builder(this)
            .setTitle("Falha de integridade")
            .setMessage(
                "A identificação protegida do aplicativo foi alterada ou removida. " +
                    "Restaure o projeto original antes de continuar."
            )
            .setCancelable(false)
            .setPositiveButton("Fechar") { _, _ -> finishAndRemoveTask() }
            .show()
    }

    private fun configureInput() {
        inputCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(editable: Editable?) {
                // Ignore the change made below while rewriting the normalized text
                if (changingCodeText) return
                val rawText = editable?.toString().orEmpty()
                // Uppercases, then drops everything but A–Z, digits and hyphen. Example: "ab c-1!"
                // becomes "ABC-1", and the field is rewritten with the cursor placed at the end.
                val cleaned = rawText.uppercase().replace(Regex("[^A-Z0-9-]"), "")
                if (rawText != cleaned) {
                    changingCodeText = true
                    inputCode.setText(cleaned)
                    inputCode.setSelection(cleaned.length)
                    changingCodeText = false
                }
                // An empty field hides the clear button and dims Go to 0.82 alpha; any text
                // restores both.
                val hasText = cleaned.isNotBlank()
                btnClearCode.visibility = if (hasText) View.VISIBLE else View.GONE
                btnGo.alpha = if (hasText) 1f else 0.82f
            }
        })

        // Fires the search for the keyboard's Go action or for a hardware Enter key-down;
        // returning true consumes the event.
        inputCode.setOnEditorActionListener { _, actionId, event ->
            val enter = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
            if (actionId == EditorInfo.IME_ACTION_GO || enter) {
                searchCode()
                true
            } else {
                false
            }
        }

        btnClearCode.setOnClickListener {
            it.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP)
            inputCode.text?.clear()
            inputCode.requestFocus()
            // The keyboard is reopened only off TV; on TV the field keeps focus without raising
            // the soft input.
            if (!isTelevision()) showKeyboard(inputCode)
        }
    }

    private fun configureActions() {
        // The press animation shrinks to 0.985 for 70 ms and springs back over 110 ms. searchCode
        // runs at once and does not wait for the animation.
        btnGo.setOnClickListener {
            it.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY)
            it.animate()
                .scaleX(0.985f)
                .scaleY(0.985f)
                .setDuration(70L)
                .withEndAction {
                    it.animate().scaleX(1f).scaleY(1f).setDuration(110L).start()
                }
                .start()
            searchCode()
        }

        // Made focusable so a D-pad user can reach the status chip; tapping it retries the
        // branding request.
        txtApiStatus.isClickable = true
        txtApiStatus.isFocusable = true
        txtApiStatus.setOnClickListener {
            it.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP)
            loadRemoteBranding()
        }
    }

    private fun configureExtraScreens() {
        btnDownloadsGoHome.setOnClickListener { showHomeScreen() }
        btnHelpOpenPermissions.setOnClickListener { openUnknownSourcesSettings() }
    }

    /**
     * The tab views are bound here rather than in onCreate, so anything that reads them must run
     * after this method. The activity starts on the home pane with the Home tab selected.
     */
    private fun configureNavigation() {
        navHome = findViewById(R.id.btnNavHome)
        navDownloads = findViewById(R.id.btnNavDownloads)
        navHelp = findViewById(R.id.btnNavHelp)
        selectNavigation(navHome)
        showOnlyScreen(screenHome)

        navHome.setOnClickListener {
            selectNavigation(navHome)
            showHomeScreen()
        }
        navDownloads.setOnClickListener {
            selectNavigation(navDownloads)
            showDownloadsScreen()
        }
        navHelp.setOnClickListener {
            selectNavigation(navHelp)
            showHelpScreen()
        }
    }

    private fun showHomeScreen() {
        selectNavigation(navHome)
        showOnlyScreen(screenHome)
        hideKeyboard()
        // Posted so focus moves after the visibility change has been laid out.
        btnGo.post { btnGo.requestFocus() }
    }

    private fun showDownloadsScreen() {
        selectNavigation(navDownloads)
        showOnlyScreen(screenDownloads)
        refreshDownloadsList()
        // Runs after the rebuild so focus lands on a control of the fresh cards.
        focusDownloadsPrimaryControl()
    }

    private fun showHelpScreen() {
        selectNavigation(navHelp)
        showOnlyScreen(screenHelp)
        btnHelpOpenPermissions.requestFocus()
    }

    /**
     * Compares by identity; any view that is not one of the three panes hides all of them.
     */
    private fun showOnlyScreen(visibleScreen: View) {
        listOf(screenHome, screenDownloads, screenHelp).forEach { screen ->
            screen.visibility = if (screen === visibleScreen) View.VISIBLE else View.GONE
        }
    }

    /**
     * Stops any running animation on the tabs, resets their scale, and sets isSelected only on the
     * chosen tab. Elevation follows focus rather than selection, so a focused but unselected tab
     * stays raised.
     */
    private fun selectNavigation(selected: TextView) {
        listOf(navHome, navDownloads, navHelp).forEach { tab ->
            tab.animate().cancel()
            tab.scaleX = 1f
            tab.scaleY = 1f
            tab.isSelected = tab === selected
            tab.translationZ = if (tab.hasFocus()) dp(8).toFloat() else 0f
        }
    }

    /**
     * Only regular, non-empty files are listed, ordered by NewestFirstComparator. A missing or
     * unreadable folder makes listFiles return null, which ends as an empty list. The cards are
     * rebuilt from scratch and then re-wired for focus. showFeedback adds a count toast.
     */
    private fun refreshDownloadsList(showFeedback: Boolean = false) {
        val downloads = downloadsDirectory()
            .listFiles()
            ?.filter { it.isFile && it.length() > 0L }
            ?.sortedWith(NewestFirstComparator())
            .orEmpty()

        // Old cards go first, so deleted files disappear; the focus links set below refer to the
        // new buttons only.
        downloadsListContainer.removeAllViews()
        val empty = downloads.isEmpty()
        downloadsEmptyState.visibility = if (empty) View.VISIBLE else View.GONE
        downloadsListContainer.visibility = if (empty) View.GONE else View.VISIBLE

        downloads.forEach { file -> downloadsListContainer.addView(createDownloadCard(file)) }
        // The new cards' buttons need the same focus listeners and unclipped parents as the static
        // layout.
        prepareFocusableTree(downloadsListContainer)
        // Must run after the cards are added, since it reads their buttons' ids.
        linkDynamicDownloadFocus()

        if (showFeedback) {
            val message = if (downloads.isEmpty()) {
                "Nenhum download encontrado."
            } else {
                "${downloads.size} download(s) encontrados."
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Builds a card with the file name, a "size • date" line and an action row. The row has
     * Instalar then Apagar for .apk files (extension compared ignoring case, so "Game.APK"
     * qualifies) and only Apagar otherwise. The 10 dp gap is added only when both buttons are
     * present.
     */
    private fun createDownloadCard(file: File): View {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_download_item_card)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(12)
            }
            setPadding(dp(16), dp(16), dp(16), dp(16))
        }

        val title = TextView(this).apply {
            text = file.name
            setTextColor(Color.parseColor("#F7F9FC"))
            textSize = 16f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        }
        val subtitle = TextView(this).apply {
            text = "${formatBytes(file.length())} • ${formatDate(file.lastModified())}"
            setTextColor(Color.parseColor("#AAB3C0"))
            textSize = 12f
            setPadding(0, dp(6), 0, 0)
        }

        val actions = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(14) }
        }

        val isApk = file.extension.equals("apk", true)
        if (isApk) {
            actions.addView(
                createCardActionButton(
                    text = "Instalar",
                    iconRes = R.drawable.ic_install_white,
                    backgroundRes = R.drawable.bg_download_button_pro,
                    textColor = Color.WHITE
                ) { requestInstall(file) }
            )
        }

        actions.addView(
            createCardActionButton(
                text = "Apagar",
                iconRes = R.drawable.ic_delete_white,
                backgroundRes = R.drawable.bg_danger_button_pro,
                textColor = Color.WHITE,
                startMargin = if (isApk) dp(10) else 0
            ) { confirmDeleteFile(file) }
        )

        card.addView(title)
        card.addView(subtitle)
        card.addView(actions)
        return card
    }

    /**
     * Width 0 with weight 1 makes the buttons in a row share its width equally, and the height is
     * fixed at 46 dp. The generated id is required because linkDynamicDownloadFocus links buttons
     * by id; a button left at NO_ID could not be a focus target.
     */
    private fun createCardActionButton(
        text: String,
        iconRes: Int,
        backgroundRes: Int,
        textColor: Int,
        startMargin: Int = 0,
        onClick: () -> Unit
    ): Button {
        return Button(this).apply {
            this.text = text
            isAllCaps = false
            setTextColor(textColor)
            textSize = 13f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            // Clearing the tint lets the given drawable show with its own colours instead of the
            // theme's button tint.
            backgroundTintList = null
            background = getDrawable(backgroundRes)
            setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0)
            compoundDrawablePadding = dp(8)
            id = View.generateViewId()
            isFocusable = true
            // Not focusable in touch mode, so a tap clicks on the first touch rather than only
            // focusing.
            isFocusableInTouchMode = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                defaultFocusHighlightEnabled = false
            }
            layoutParams = LinearLayout.LayoutParams(
                0,
                dp(46),
                1f
            ).apply { leftMargin = startMargin }
            setOnClickListener { onClick() }
        }
    }

    /**
     * Asks before deleting; default focus goes to Cancel. A successful delete refreshes the list,
     * while a failed one leaves it unchanged and shows a long toast.
     */
    private fun confirmDeleteFile(file: File) {
        val dialog = AlertDialog.Builder(this)
            .setTitle("Apagar arquivo")
            .setMessage("Deseja apagar ${file.name} do dispositivo?")
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Apagar") { _, _ ->
                if (file.delete()) {
                    Toast.makeText(this, "Arquivo apagado.", Toast.LENGTH_SHORT).show()
                    refreshDownloadsList()
                } else {
                    Toast.makeText(this, "Não foi possível apagar o arquivo.", Toast.LENGTH_LONG).show()
                }
            }
            .create()
        showStyledAlert(dialog, AlertDialog.BUTTON_NEGATIVE)
    }

    /**
     * Prepares the whole content tree, then links the three tabs in a ring (Help wraps to Home)
     * along the axis they are laid out on and links them to each pane's first control. The
     * orientation is read once here.
     */
    private fun configureDpadNavigation() {
        val content = findViewById<View>(android.R.id.content)
        prepareFocusableTree(content)

        // Landscape places the navigation vertically on the side; portrait places it horizontally
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        if (isLandscape) {
            navHome.nextFocusDownId = navDownloads.id
            navDownloads.nextFocusUpId = navHome.id
            navDownloads.nextFocusDownId = navHelp.id
            navHelp.nextFocusUpId = navDownloads.id
            navHelp.nextFocusDownId = navHome.id
            navHome.nextFocusUpId = navHelp.id
            navHome.nextFocusRightId = btnGo.id
            navHelp.nextFocusRightId = btnHelpOpenPermissions.id
            btnGo.nextFocusLeftId = navHome.id
            btnHelpOpenPermissions.nextFocusLeftId = navHelp.id
        } else {
            navHome.nextFocusRightId = navDownloads.id
            navDownloads.nextFocusLeftId = navHome.id
            navDownloads.nextFocusRightId = navHelp.id
            navHelp.nextFocusLeftId = navDownloads.id
            navHelp.nextFocusRightId = navHome.id
            navHome.nextFocusLeftId = navHelp.id
            navHome.nextFocusDownId = btnGo.id
            navHelp.nextFocusDownId = btnHelpOpenPermissions.id
        }
        btnGo.nextFocusUpId = inputCode.id
        inputCode.nextFocusDownId = btnGo.id
        btnHelpOpenPermissions.nextFocusUpId = navHelp.id

        // This replaces the focus listener prepareFocusableTree just set on the tabs, since a view
        // holds one OnFocusChangeListener, so tabs get the elevation change but not the alpha
        // change.
        listOf(navHome, navDownloads, navHelp).forEach { tab ->
            tab.setOnFocusChangeListener { view, hasFocus ->
                view.translationZ = if (hasFocus) dp(8).toFloat() else 0f
            }
            // Moving from a tab toward the content (right in landscape, down in portrait) jumps to
            // the first control of the pane that belongs to the focused tab. Enter and D-pad
            // centre click the tab.
            tab.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (isLandscape) {
                            focusFirstControlForSelectedNavigation(tab)
                            true
                        } else false
                    }

                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (!isLandscape) {
                            focusFirstControlForSelectedNavigation(tab)
                            true
                        } else false
                    }

                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_DPAD_CENTER -> {
                        tab.performClick()
                        true
                    }

                    else -> false
                }
            }
        }
    }

    /**
     * Chooses by the tab's id; any id other than Downloads or Help falls back to the Go button.
     */
    private fun focusFirstControlForSelectedNavigation(nav: View) {
        when (nav.id) {
            R.id.btnNavDownloads -> focusDownloadsPrimaryControl()
            R.id.btnNavHelp -> btnHelpOpenPermissions.requestFocus()
            else -> btnGo.requestFocus()
        }
    }

    /**
     * Walks the tree depth-first. Every ViewGroup stops clipping children and padding so a focused
     * control raised by 8 dp can draw past its parent. Buttons, ImageButtons, EditTexts, clickable
     * TextViews and four TextViews picked by id become D-pad focusable but not focusable in touch
     * mode. Calling it again just replaces the listeners.
     */
    private fun prepareFocusableTree(root: View) {
        if (root is ViewGroup) {
            root.clipChildren = false
            root.clipToPadding = false
            for (i in 0 until root.childCount) prepareFocusableTree(root.getChildAt(i))
        }
        val isInteractive = root is Button || root is ImageButton || root is EditText ||
            (root is TextView && (root.isClickable || root.id == R.id.txtApiStatus || root.id == R.id.btnNavHome || root.id == R.id.btnNavDownloads || root.id == R.id.btnNavHelp))
        // Containers and plain labels return here after their children are handled.
        if (!isInteractive) return
        root.isFocusable = true
        root.isFocusableInTouchMode = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) root.defaultFocusHighlightEnabled = false
        root.setOnFocusChangeListener { view, hasFocus ->
            view.translationZ = if (hasFocus) dp(8).toFloat() else 0f
            view.alpha = if (hasFocus) 1f else 0.98f
        }
    }

    /**
     * Picks the first visible, enabled, focusable view in depth-first order: the first card's
     * Instalar, or its Apagar when that file is not an APK. When the list is empty the container
     * is GONE, nothing is collected, and the go-home button gets focus.
     */
    private fun focusDownloadsPrimaryControl() {
        val firstDownloadControl = mutableListOf<View>()
        collectFocusableViews(downloadsListContainer, firstDownloadControl)
        val target = firstDownloadControl.firstOrNull() ?: btnDownloadsGoHome
        // Posted so the request happens after the freshly added cards are laid out.
        target.post { target.requestFocus() }
    }

    /**
     * Treats the cards as a grid, one row per card and one column per button. Example: row 0
     * [Instalar, Apagar], row 1 [Apagar]. Row 0's Apagar (column 1) goes down to row 1's first
     * control, and row 1's Apagar goes up to row 0's Instalar. Every control in row 0 goes up to
     * the Downloads tab, the last row gets no down link, and the first column links left to the
     * tab only in landscape.
     */
    private fun linkDynamicDownloadFocus() {
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val rows = mutableListOf<List<View>>()
        for (row in 0 until downloadsListContainer.childCount) {
            val controls = mutableListOf<View>()
            collectFocusableViews(downloadsListContainer.getChildAt(row), controls)
            if (controls.isNotEmpty()) rows.add(controls)
        }
        rows.forEachIndexed { rowIndex, controls ->
            controls.forEachIndexed { columnIndex, view ->
                val previous = controls.getOrNull(columnIndex - 1)
                if (previous != null) view.nextFocusLeftId = previous.id
                else if (isLandscape) view.nextFocusLeftId = navDownloads.id
                if (columnIndex < controls.lastIndex) view.nextFocusRightId = controls[columnIndex + 1].id

                // Move to the same column in the neighbouring row, or to its first control
                val up = rows.getOrNull(rowIndex - 1)?.let { it.getOrNull(columnIndex) ?: it.firstOrNull() }
                val down = rows.getOrNull(rowIndex + 1)?.let { it.getOrNull(columnIndex) ?: it.firstOrNull() }
                view.nextFocusUpId = up?.id ?: navDownloads.id
                if (down != null) view.nextFocusDownId = down.id
            }
        }
        // The Downloads tab enters the list at the first control of the newest file, or at the
        // go-home button when the list is empty, on the axis away from the navigation only, so the
        // tab-to-tab links stay.
        val firstDownload = rows.firstOrNull()?.firstOrNull()
        val listEntry = firstDownload ?: btnDownloadsGoHome
        if (isLandscape) navDownloads.nextFocusRightId = listEntry.id
        else navDownloads.nextFocusDownId = listEntry.id
        // With no cards, the go-home button leads back to the Downloads tab upward, and also
        // leftward when the tabs sit on the side.
        if (firstDownload == null) {
            btnDownloadsGoHome.nextFocusUpId = navDownloads.id
            if (isLandscape) {
                btnDownloadsGoHome.nextFocusLeftId = navDownloads.id
            }
        }
    }

    /**
     * Gathers in pre-order. A view that is not VISIBLE skips its whole subtree, and a focusable
     * ViewGroup is listed before its own children.
     */
    private fun collectFocusableViews(root: View, output: MutableList<View>) {
        if (root.visibility != View.VISIBLE) return
        if (root.isFocusable && root.isEnabled) output.add(root)
        if (root is ViewGroup) {
            for (index in 0 until root.childCount) collectFocusableViews(root.getChildAt(index), output)
        }
    }

    /**
     * The chip is dimmed to 0.78 while loading; setApiStatus fades it back to full opacity over
     * 180 ms.
     */
    private fun setApiLoading() {
        txtApiStatus.text = "Conectando..."
        txtApiStatus.setTextColor(Color.parseColor("#F5BE4F"))
        txtApiStatus.setBackgroundResource(R.drawable.bg_status_loading)
        txtApiStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_status_loading, 0, 0, 0)
        txtApiStatus.alpha = 0.78f
    }

    private fun setApiStatus(text: String, connected: Boolean) {
        txtApiStatus.text = text
        txtApiStatus.setTextColor(Color.parseColor(if (connected) "#4BE477" else "#FF7584"))
        txtApiStatus.setBackgroundResource(if (connected) R.drawable.bg_status_connected else R.drawable.bg_status_offline)
        txtApiStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(
            if (connected) R.drawable.ic_status_connected else R.drawable.ic_status_offline,
            0,
            0,
            0
        )
        txtApiStatus.animate().alpha(1f).setDuration(180L).start()
    }

    /**
     * Hides the status and navigation bars. From Android R onward this uses the insets controller,
     * and a swipe brings the bars back only briefly. Earlier releases use the deprecated
     * immersive-sticky flags. The controller can be null, in which case nothing happens.
     */
    private fun enableImmersiveMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controller: WindowInsetsController? = window.insetsController
            if (controller != null) {
                controller.hide(
                    WindowInsets.Type.statusBars() or
                        WindowInsets.Type.navigationBars()
                )
                controller.systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                )
        }
    }

    /**
     * Cancels the active call first, whatever request it belongs to, then fetches the remote name,
     * welcome text and logo. Both callbacks hop to the main thread with runOnUiThread before
     * touching views.
     */
    private fun loadRemoteBranding() {
        activeCall?.cancel()
        if (!apiClient.isConfigured()) {
            setApiStatus("API não configurada", connected = false)
            return
        }
        setApiLoading()
        activeCall = apiClient.loadRemoteConfig(
            onSuccess = { remote ->
                runOnUiThread {
                    txtAppName.text = remote.appName
                    txtWelcome.text = remote.welcomeText
                    setApiStatus("API conectada", connected = true)
                    // A blank logo URL keeps the current logo; Glide shows app_logo while loading
                    // and if the load fails.
                    if (remote.logoUrl.isNotBlank()) {
                        Glide.with(this)
                            .load(remote.logoUrl)
                            .placeholder(R.drawable.app_logo)
                            .error(R.drawable.app_logo)
                            .into(imgLogo)
                    }
                }
            },
            onError = { message ->
                runOnUiThread {
                    setApiStatus("Sem conexão", connected = false)
                    // The toast appends a retry hint to the error text from ApiClient.
                    Toast.makeText(this, "$message Toque no status para tentar novamente.", Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    /**
     * Applies the same normalisation as the input watcher; for example "  ab 12 " becomes "AB12".
     * A blank result shows a field error instead of a request. On TV the keyboard is not raised.
     */
    private fun searchCode() {
        val code = inputCode.text.toString()
            .trim()
            .uppercase()
            .replace(Regex("[^A-Z0-9-]"), "")
        if (code.isBlank()) {
            inputCode.error = "Digite o código do aplicativo"
            inputCode.requestFocus()
            if (!isTelevision()) showKeyboard(inputCode)
            return
        }

        // Checked before any dialog opens, so an unconfigured client never shows the progress
        // dialog.
        if (!apiClient.isConfigured()) {
            setApiStatus("API não configurada", connected = false)
            Toast.makeText(this, "Configure a URL e a chave da API no arquivo config.json.", Toast.LENGTH_LONG).show()
            return
        }

        // Writes the normalised code back and puts the cursor at the end; the watcher makes no
        // further change because the text is already clean.
        inputCode.setText(code)
        inputCode.setSelection(code.length)
        inputCode.clearFocus()
        hideKeyboard()
        showDownloadDialog(code)
    }

    /**
     * Runs in two phases inside one dialog: lookupApp fills in the app details, then beginDownload
     * fetches the file. The shared flags are reset first because the dismiss listener reads them.
     * Each callback returns early once the dialog is no longer showing, so late results after a
     * dismissal are dropped.
     */
    private fun showDownloadDialog(code: String) {
        activeCall?.cancel()
        downloadFinished = false
        activeDownloadFile = null

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_download)
        dialog.setCancelable(true)
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            val params = attributes
            // Dims what is behind the dialog to 72%.
            params.dimAmount = 0.72f
            attributes = params
        }

        val icon = dialog.findViewById<ImageView>(R.id.dialogIcon)
        val name = dialog.findViewById<TextView>(R.id.dialogName)
        val meta = dialog.findViewById<TextView>(R.id.dialogMeta)
        val status = dialog.findViewById<TextView>(R.id.dialogStatus)
        val progress = dialog.findViewById<ProgressBar>(R.id.dialogProgress)
        val percent = dialog.findViewById<TextView>(R.id.dialogPercent)
        val btnInstall = dialog.findViewById<Button>(R.id.btnInstall)
        val btnDelete = dialog.findViewById<Button>(R.id.btnDelete)
        val btnClose = dialog.findViewById<Button>(R.id.btnClose)

        name.text = "Consultando código $code..."
        meta.text = "Conectando à API"
        status.text = "Buscando informações do aplicativo..."
        status.setTextColor(Color.parseColor("#F7F9FC"))
        progress.progress = 0
        percent.text = "0%"
        btnInstall.visibility = View.GONE
        btnDelete.visibility = View.GONE
        btnClose.text = "Cancelar"
        btnClose.setOnClickListener { dialog.dismiss() }
        // Closing before the download finishes cancels it and discards the partial file
        dialog.setOnDismissListener {
            if (!downloadFinished) {
                activeCall?.cancel()
                activeDownloadFile?.delete()
            }
        }

        // Sizing and focus wiring wait until the dialog is shown, when its window and decor view
        // exist. On TV, Close (labelled Cancelar at this point) takes initial focus.
        dialog.setOnShowListener {
            applyDialogSize(dialog)
            dialog.window?.decorView?.let { prepareFocusableTree(it) }
            btnDelete.nextFocusRightId = btnInstall.id
            btnInstall.nextFocusLeftId = btnDelete.id
            btnInstall.nextFocusRightId = btnClose.id
            btnClose.nextFocusLeftId = btnInstall.id
            if (isTelevision()) btnClose.requestFocus()
        }

        dialog.show()

        activeCall = apiClient.lookupApp(
            code = code,
            onSuccess = { app ->
                runOnUiThread {
                    if (!dialog.isShowing) return@runOnUiThread
                    name.text = app.name
                    // Blank parts are dropped before joining. Example: developer "", code "X1",
                    // size 12.5 gives "Código X1 · 12.5 MB", using the locale's decimal separator.
                    meta.text = listOf(
                        app.developer,
                        "Código ${app.code}",
                        formatMb(app.sizeMb)
                    ).filter { it.isNotBlank() }.joinToString(" · ")
                    status.text = "Preparando o download..."

                    if (app.iconUrl.isNotBlank()) {
                        Glide.with(this)
                            .load(app.iconUrl)
                            .placeholder(R.drawable.app_logo)
                            .error(R.drawable.app_logo)
                            .into(icon)
                    }

                    // The lookup's call is finished here, and beginDownload replaces activeCall
                    // with the download, so a later dismiss cancels the download.
                    beginDownload(app, dialog, status, progress, percent, btnInstall, btnDelete, btnClose)
                }
            },
            onError = { message ->
                runOnUiThread {
                    if (!dialog.isShowing) return@runOnUiThread
                    status.text = message
                    status.setTextColor(Color.parseColor("#FF7584"))
                    progress.progress = 0
                    percent.text = "Não foi possível iniciar"
                    btnClose.text = "Fechar"
                    btnClose.requestFocus()
                }
            }
        )
    }

    /**
     * Shared between beginDownload and the dismiss listener. downloadFinished becomes true only in
     * the download's success callback, so an early dismiss deletes the partial file held in
     * activeDownloadFile.
     */
    private var activeDownloadFile: File? = null
    private var downloadFinished = false

    /**
     * Builds the name as sanitized app name, "-", code and extension, for example "Meu App!" with
     * code "AB12" and type "apk" gives "meu-app-AB12.apk". A blank file type falls back to "apk",
     * and characters outside a–z and 0–9 are stripped from the extension.
     */
    private fun beginDownload(
        app: AppInfo,
        dialog: Dialog,
        status: TextView,
        progress: ProgressBar,
        percent: TextView,
        btnInstall: Button,
        btnDelete: Button,
        btnClose: Button
    ) {
        val folder = downloadsDirectory()
        val extension = app.fileType.ifBlank { "apk" }.replace(Regex("[^a-z0-9]"), "")
        val fileName = "${sanitizeFileName(app.name)}-${app.code}.${extension}"
        val outputFile = File(folder, fileName)
        // Removes any earlier file of the same name before the new download writes to it.
        outputFile.delete()
        activeDownloadFile = outputFile

        status.setTextColor(Color.parseColor("#F7F9FC"))
        status.text = "Baixando ${app.name}..."

        val startedAt = SystemClock.elapsedRealtime()
        // Mutable holder shared across progress callbacks for the last UI refresh time. It starts
        // at 0, so the first progress event always refreshes.
        val lastUiUpdate = Ref.LongRef()

        activeCall = apiClient.download(
            app = app,
            destination = outputFile,
            onProgress = DownloadProgressCallback(lastUiUpdate, startedAt, this, dialog, progress, app, percent, status),
            onSuccess = { file ->
                runOnUiThread {
                    if (!dialog.isShowing) return@runOnUiThread
                    downloadFinished = true
                    // Install is offered only when the API allows it and the saved file ends in
                    // .apk.
                    val installable = app.canInstall && file.extension.equals("apk", ignoreCase = true)
                    status.text = if (installable) {
                        "Download concluído. O APK está pronto para instalar."
                    } else {
                        "Download concluído. O arquivo foi salvo no dispositivo."
                    }
                    status.setTextColor(Color.parseColor("#4BE477"))
                    progress.progress = 100
                    percent.text = "100% · ${formatBytes(file.length())}\nDownload concluído com sucesso"
                    btnClose.text = "Fechar"
                    btnDelete.visibility = View.VISIBLE
                    btnInstall.visibility = if (installable) View.VISIBLE else View.GONE
                    // Refreshes the list so the new file appears under Downloads.
                    refreshDownloadsList()
                    if (btnInstall.visibility == View.VISIBLE) btnInstall.requestFocus() else btnClose.requestFocus()

                    // Both buttons get their handlers only on success, so they have no actions
                    // before the file exists.
                    btnInstall.setOnClickListener { requestInstall(file) }
                    btnDelete.setOnClickListener {
                        if (file.delete()) {
                            status.text = "Arquivo apagado do dispositivo."
                            status.setTextColor(Color.parseColor("#AAB3C0"))
                            btnInstall.visibility = View.GONE
                            btnDelete.visibility = View.GONE
                            // Clearing the reference keeps the dismiss listener from deleting a
                            // path that is already gone.
                            activeDownloadFile = null
                            refreshDownloadsList()
                            btnClose.requestFocus()
                        } else {
                            Toast.makeText(this, "Não foi possível apagar o arquivo.", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            },
            onError = { message ->
                runOnUiThread {
                    // The partial file is not removed here; since downloadFinished stays false,
                    // dismissing the dialog deletes it.
                    if (!dialog.isShowing) return@runOnUiThread
                    status.text = message
                    status.setTextColor(Color.parseColor("#FF7584"))
                    percent.text = "Download interrompido"
                    progress.progress = 0
                    btnClose.text = "Fechar"
                    btnClose.requestFocus()
                }
            }
        )
    }


    /**
     * Sizes the dialog to 76% of the window width on TV and 93% elsewhere, capped at 760 dp for TV
     * and screens at least 600 dp wide, or 560 dp otherwise. Example: a 1080 px phone at density
     * 2.75 gives 1004 px, under the 1540 px cap. A 1920 px TV at density 2 gives 1459 px, under
     * 1520 px.
     */
    private fun applyDialogSize(dialog: Dialog) {
        val screenWidth = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            windowManager.currentWindowMetrics.bounds.width()
        } else {
            resources.displayMetrics.widthPixels
        }
        val maxWidth = dp(if (isTelevision() || resources.configuration.smallestScreenWidthDp >= 600) 760 else 560)
        val width = (screenWidth * if (isTelevision()) 0.76f else 0.93f)
            .roundToInt()
            .coerceAtMost(maxWidth)
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * The shown flag is written before the dialog appears, so the message is shown only once even
     * if it is dismissed or the app stops.
     */
    private fun showFirstRunPermissionMessage() {
        val prefs = getSharedPreferences("downloader_preferences", MODE_PRIVATE)
        if (prefs.getBoolean("permission_message_shown", false)) return
        prefs.edit().putBoolean("permission_message_shown", true).apply()

        AlertDialog.Builder(this)
            .setTitle("Downloads e instalação de APK")
            .setMessage(
                "Os arquivos são salvos na pasta privada do Downloader, sem acessar seus arquivos pessoais. " +
                    "Para instalar um APK, o Android solicitará a autorização ‘Permitir desta fonte’ para este aplicativo."
            )
            .setNegativeButton("Agora não", null)
            .setPositiveButton("Configurar instalação") { _, _ -> openUnknownSourcesSettings() }
            .create()
            .apply { showStyledAlert(this, AlertDialog.BUTTON_POSITIVE) }
    }

    /**
     * Must be called before show(), because the listener is set here. AlertDialog buttons only
     * exist once the dialog is shown, so all styling and focus linking happens inside the show
     * listener. The positive button gets the primary background and the others the secondary one.
     * Focus then goes to preferredButton when that button exists.
     */
    private fun showStyledAlert(dialog: AlertDialog, preferredButton: Int) {
        dialog.setOnShowListener {
            dialog.window?.decorView?.let { prepareFocusableTree(it) }
            val negative: Button? = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            val neutral: Button? = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
            val positive: Button? = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val buttons = listOfNotNull(negative, neutral, positive)
            buttons.forEach { button ->
                button.isFocusable = true
                button.isFocusableInTouchMode = false
                button.backgroundTintList = null
                button.background = getDrawable(
                    if (button === positive) R.drawable.bg_download_button_pro else R.drawable.bg_secondary_button_pro
                )
                button.setTextColor(Color.WHITE)
                button.setPadding(dp(18), 0, dp(18), 0)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) button.defaultFocusHighlightEnabled = false
            }
            // A missing neighbour yields View.NO_ID, which leaves the default focus search in
            // place.
            negative?.nextFocusRightId = neutral?.id ?: positive?.id ?: View.NO_ID
            neutral?.nextFocusLeftId = negative?.id ?: View.NO_ID
            neutral?.nextFocusRightId = positive?.id ?: View.NO_ID
            positive?.nextFocusLeftId = neutral?.id ?: negative?.id ?: View.NO_ID
            dialog.getButton(preferredButton)?.requestFocus()
        }
        dialog.show()
    }

    /**
     * A file deleted since its card or dialog was built triggers a toast instead of an install
     * attempt.
     */
    private fun requestInstall(file: File) {
        if (!file.isFile) {
            Toast.makeText(this, "O APK não existe mais no dispositivo.", Toast.LENGTH_LONG).show()
            return
        }

        if (!canInstallPackages()) {
            // Resumed from onResume once the user grants the permission
            pendingInstallFile = file
            AlertDialog.Builder(this)
                .setTitle("Autorizar instalação")
                .setMessage("Ative ‘Permitir desta fonte’ e volte ao Downloader. A instalação continuará automaticamente.")
                .setNegativeButton("Cancelar") { _, _ -> pendingInstallFile = null }
                .setPositiveButton("Abrir configurações") { _, _ -> openUnknownSourcesSettings() }
                .create()
                .apply { showStyledAlert(this, AlertDialog.BUTTON_POSITIVE) }
            return
        }

        launchPackageInstaller(file)
    }

    /**
     * Before Android O, installing from unknown sources is not a per-app grant, so the check
     * returns true there. canRequestPackageInstalls exists only from O onward.
     */
    private fun canInstallPackages(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || packageManager.canRequestPackageInstalls()
    }

    /**
     * Does nothing before Android O. It tries this app's unknown-sources page, then the general
     * security settings, and shows a toast if neither activity can be started.
     */
    private fun openUnknownSourcesSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            val intent = Intent(
                android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:$packageName")
            )
            startActivity(intent)
        } catch (_: Exception) {
            try {
                startActivity(Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS))
            } catch (_: Exception) {
                Toast.makeText(this, "Abra as configurações do Android e permita a instalação por este aplicativo.", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The authority "$packageName.files" must match the FileProvider declared for the app, and the
     * file must sit under one of its configured paths. Otherwise getUriForFile throws and the
     * catch shows the error in a toast.
     */
    private fun launchPackageInstaller(file: File) {
        try {
            val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // Lets the installer read the content URI without storage permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The installer starts in its own task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(installIntent)
        } catch (error: Exception) {
            Toast.makeText(this, "Não foi possível abrir o instalador: ${error.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Queried on every call, not cached.
     */
    private fun isTelevision(): Boolean {
        val uiModeManager = getSystemService(UI_MODE_SERVICE) as UiModeManager
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    /**
     * Posted so the request comes after focus has moved to the view.
     */
    private fun showKeyboard(view: View) {
        view.post {
            val manager = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
            manager?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun hideKeyboard() {
        val manager = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
        // Uses the input field's window token, which closes the soft keyboard for the activity
        // window whichever view holds focus.
        manager?.hideSoftInputFromWindow(inputCode.windowToken, 0)
    }

    /**
     * Prefers the app-specific external Downloads folder, which needs no storage permission. It
     * falls back to filesDir/downloads when getExternalFilesDir returns null. mkdirs runs on every
     * call and its result is not checked.
     */
    private fun downloadsDirectory(): File {
        val directory = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: File(filesDir, "downloads")
        directory.mkdirs()
        return directory
    }

    /**
     * Lowercases, turns every run of characters outside a–z and 0–9 into one hyphen, trims hyphens
     * at both ends, keeps 60 characters, and falls back to "aplicativo" when nothing is left.
     * Example: "Café 2.0" becomes "caf-2-0".
     */
    private fun sanitizeFileName(value: String): String {
        return value.lowercase()
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')
            .take(60)
            .ifBlank { "aplicativo" }
    }

    private fun formatMb(value: Double): String {
        return "${DecimalFormat("0.##").format(value)} MB"
    }

    /**
     * Uses binary units with up to two decimals. Example: 1 572 864 bytes gives "1.5 MB" and 512
     * gives "0.5 KB". Zero or negative sizes give "0 MB".
     */
    private fun formatBytes(bytes: Long): String {
        if (bytes <= 0L) return "0 MB"
        return when {
            bytes >= 1_073_741_824L -> "${DecimalFormat("0.##").format(bytes / 1_073_741_824.0)} GB"
            bytes >= 1_048_576L -> "${DecimalFormat("0.##").format(bytes / 1_048_576.0)} MB"
            else -> "${DecimalFormat("0.##").format(bytes / 1024.0)} KB"
        }
    }

    /**
     * MB/s shows one decimal, while KB/s and B/s are whole numbers. Example: 2 621 440 gives "2.5
     * MB/s" and 3072 gives "3 KB/s".
     */
    private fun formatTransferRate(bytesPerSecond: Double): String {
        return when {
            bytesPerSecond >= 1_048_576.0 ->
                "${DecimalFormat("0.0").format(bytesPerSecond / 1_048_576.0)} MB/s"
            bytesPerSecond >= 1024.0 ->
                "${DecimalFormat("0").format(bytesPerSecond / 1024.0)} KB/s"
            else -> "${DecimalFormat("0").format(bytesPerSecond)} B/s"
        }
    }

    /**
     * Rounds to whole seconds with a floor of 1. Example: 125.4 gives "2min 5s" and 0.2 gives
     * "1s".
     */
    private fun formatDuration(seconds: Double): String {
        val totalSeconds = seconds.roundToInt().coerceAtLeast(1)
        val minutes = totalSeconds / 60
        val remainingSeconds = totalSeconds % 60
        return if (minutes > 0) "${minutes}min ${remainingSeconds}s" else "${remainingSeconds}s"
    }

    private fun formatDate(timestamp: Long): String {
        // Formats the timestamp as day/month/year • hour:minute, in the device's default locale
        // and time zone.
        return SimpleDateFormat("dd/MM/yyyy • HH:mm", Locale.getDefault()).format(Date(timestamp))
    }

    /**
     * The result is truncated, not rounded; for example 8 dp at density 2.75 gives 22 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        /**
         * The download progress callback of beginDownload, reached through
         * DownloadProgressCallback with the state that it captured.
         */
        internal fun onDownloadProgress(
            lastUiUpdate: Ref.LongRef,
            startedAt: Long,
            activity: MainActivity,
            dialog: Dialog,
            progress: ProgressBar,
            app: AppInfo,
            percent: TextView,
            status: TextView,
            bytesRead: Long,
            totalBytes: Long,
            progressValue: Int
        ) = with(activity) {
            val now = SystemClock.elapsedRealtime()
            // Throttle UI updates to one every 120 ms, but always show completion
            val shouldRefreshUi = progressValue >= 100 || now - lastUiUpdate.element >= 120L
            if (shouldRefreshUi) {
                lastUiUpdate.element = now
                // Elapsed time is floored at 1 ms to avoid dividing by zero. Example: 5 000 000
                // bytes after 2000 ms gives 2 500 000 B/s, shown as "2.4 MB/s". With 10 000 000
                // total bytes, the remaining 5 000 000 take 2 s.
                val elapsedSeconds = (now - startedAt).coerceAtLeast(1L) / 1000.0
                val speed = bytesRead / elapsedSeconds
                // The remaining time is 0 when the total is unknown or already reached, or when no
                // bytes have arrived; the "restante" part is then left out.
                val remainingSeconds = if (speed > 0.0 && totalBytes > bytesRead) {
                    (totalBytes - bytesRead) / speed
                } else {
                    0.0
                }

                // The throttle and rate maths run on the calling thread, and only the view updates
                // are posted to the main thread.
                runOnUiThread {
                    if (!dialog.isShowing) return@runOnUiThread
                    progress.progress = progressValue
                    // When the server gives no length (totalBytes ≤ 0), the app's declared size in
                    // MB stands in as the total.
                    val total = if (totalBytes > 0) formatBytes(totalBytes) else formatMb(app.sizeMb)
                    val speedText = if (speed > 0.0) {
                        "${formatTransferRate(speed)}${if (remainingSeconds > 0.0) " · restante ${formatDuration(remainingSeconds)}" else ""}"
                    } else {
                        ""
                    }
                    percent.text = "$progressValue% · ${formatBytes(bytesRead)} de $total" +
                        if (speedText.isNotBlank()) "\n$speedText" else ""
                    // At 100% the status reads as validation until the success callback replaces
                    // it with the completion text.
                    status.text = if (progressValue >= 100) "Validando o arquivo baixado..." else "Download em andamento"
                }
            }
        }
    }
}
