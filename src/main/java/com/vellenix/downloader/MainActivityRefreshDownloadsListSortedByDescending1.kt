package com.vellenix.downloader

import java.io.File
import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Orders files newest first: p2 and p1 are swapped so later lastModified times sort earlier.
 */
internal class MainActivityRefreshDownloadsListSortedByDescending1<T> : Comparator<File> {
    override fun compare(p1: File, p2: File): Int {
        return compareValues(p2.lastModified(), p1.lastModified())
    }
}
