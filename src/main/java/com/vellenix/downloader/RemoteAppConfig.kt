/*
 * Holds the app name, welcome text, primary color and logo URL for display.
 */
package com.vellenix.downloader

data class RemoteAppConfig(
    val appName: String,
    val welcomeText: String,
    val primaryColor: String,
    val logoUrl: String
)
