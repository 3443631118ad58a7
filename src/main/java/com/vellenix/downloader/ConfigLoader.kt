/*
 * Reads the API base URL and key from the bundled config.json asset.
 */
package com.vellenix.downloader

import android.content.Context
import org.json.JSONObject

object ConfigLoader {
    fun load(context: Context): LocalApiConfig {
        return try {
            val json = context.assets.open("config.json").bufferedReader().use { it.readText() }
            val obj = JSONObject(json)
            // trimEnd('/') removes every trailing slash, so "base//" becomes "base".
            LocalApiConfig(
                apiBaseUrl = obj.optString("api_base_url").trim().trimEnd('/'),
                apiKey = obj.optString("api_key").trim()
            )
        } catch (e: Exception) {
            // Any failure, such as a missing asset or malformed JSON, leaves both fields empty.
            LocalApiConfig("", "")
        }
    }
}
