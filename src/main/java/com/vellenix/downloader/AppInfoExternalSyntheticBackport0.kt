/*
 * Empty internal class with no constructor parameters, state or methods.
 */
package com.vellenix.downloader

internal class AppInfoExternalSyntheticBackport0
