package com.vellenix.downloader

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity through its real lifecycle, past the first-run message unless asked. */
fun launchController(firstRun: Boolean = false): ActivityController<MainActivity> {
    if (!firstRun) {
        RuntimeEnvironment.getApplication()
            .getSharedPreferences("downloader_preferences", Context.MODE_PRIVATE)
            .edit().putBoolean("permission_message_shown", true).commit()
    }
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

fun launchMainActivity(firstRun: Boolean = false): MainActivity = launchController(firstRun).get()

/** Runs the main looper until the condition holds, for at most ten seconds. */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not met in time" }
        Thread.sleep(20)
    }
}
