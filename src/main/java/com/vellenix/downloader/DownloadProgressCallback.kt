/*
 * Wraps a download progress listener as a function object that carries the dialog, views, app
 * record and start time of one download. lastUiUpdate is a mutable holder, so any value the
 * handler writes to it persists across calls.
 */
package com.vellenix.downloader

import android.app.Dialog
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Holds the captured state and forwards each (Long, Long, Int) callback, together with that state,
 * to MainActivity.onDownloadProgress.
 */
internal class DownloadProgressCallback(
    private val lastUiUpdate: Ref.LongRef,
    private val startedAt: Long,
    private val activity: MainActivity,
    private val dialog: Dialog,
    private val progressBar: ProgressBar,
    private val appInfo: AppInfo,
    private val percentLabel: TextView,
    private val statusLabel: TextView
) : (Long, Long, Int) -> Unit {
    /**
     * The three progress values are passed after the captured state, in the order the handler
     * takes them.
     */
    override fun invoke(bytesRead: Long, totalBytes: Long, percent: Int) {
        MainActivity.onDownloadProgress(
            this.lastUiUpdate,
            this.startedAt,
            this.activity,
            this.dialog,
            this.progressBar,
            this.appInfo,
            this.percentLabel,
            this.statusLabel,
            bytesRead,
            totalBytes,
            percent
        )
    }
}
