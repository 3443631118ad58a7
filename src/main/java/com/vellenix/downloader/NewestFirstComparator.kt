package com.vellenix.downloader

import java.io.File
import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Orders files newest first: second and first are swapped so later lastModified times sort
 * earlier.
 */
internal class NewestFirstComparator : Comparator<File> {
    override fun compare(first: File, second: File): Int {
        return compareValues(second.lastModified(), first.lastModified())
    }
}
