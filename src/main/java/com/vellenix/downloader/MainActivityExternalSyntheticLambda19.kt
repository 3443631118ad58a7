package com.vellenix.downloader

import android.app.Dialog
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Holds the captured state and forwards each (Long, Long, Int) callback, together with that state,
 * to MainActivity.r8Lambda.
 */
internal class MainActivityExternalSyntheticLambda19(
    private val counterRef: Ref.LongRef,
    private val baseValue: Long,
    private val activity: MainActivity,
    private val dialog: Dialog,
    private val progressBar: ProgressBar,
    private val appInfo: AppInfo,
    private val firstLabel: TextView,
    private val secondLabel: TextView
) : (Long, Long, Int) -> Unit {
    override fun invoke(p1: Long, p2: Long, p3: Int) {
        MainActivity.r8Lambda(
            this.counterRef,
            this.baseValue,
            this.activity,
            this.dialog,
            this.progressBar,
            this.appInfo,
            this.firstLabel,
            this.secondLabel,
            p1,
            p2,
            p3
        )
    }
}
