/*
 * Immutable record of one downloadable app, with its size, icon, install flag and download link.
 */
package com.vellenix.downloader

data class AppInfo(
    val id: Long,
    val code: String,
    val name: String,
    val developer: String,
    val description: String,
    val sizeMb: Double,
    val sizeBytes: Long,
    val iconUrl: String,
    val fileType: String,
    val canInstall: Boolean,
    val downloadUrl: String
)
