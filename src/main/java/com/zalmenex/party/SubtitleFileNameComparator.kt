/*
 * Sorts subtitle files alphabetically by name, ignoring letter case.
 */
package com.zalmenex.party

import java.io.File
import java.util.Comparator

internal class SubtitleFileNameComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
