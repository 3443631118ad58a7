/*
 * Holds the API base URL and key that ConfigLoader produces.
 */
package com.vellenix.downloader

data class LocalApiConfig(
    val apiBaseUrl: String,
    val apiKey: String
)
