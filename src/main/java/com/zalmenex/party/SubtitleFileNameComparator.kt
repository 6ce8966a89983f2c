package com.zalmenex.party

import java.io.File
import java.util.Comparator

private class SubtitleFileNameComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
