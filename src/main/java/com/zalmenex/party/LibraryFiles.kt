/*
 * Gives each movie id its own folder under the app's external files directory. video picks the
 * largest playable file in it, and delete removes the whole folder.
 */
package com.zalmenex.party

import android.content.Context
import java.io.File
import kotlin.io.walkTopDown

object LibraryFiles {
    private val videoExt = setOf("mp4", "mkv", "m4v", "webm", "avi", "mov")

    fun movieDir(context: Context, movieId: String): File =
        File(context.getExternalFilesDir(null), "movies/$movieId").apply { mkdirs() }

    fun video(context: Context, movieId: String): File? {
        val dir = File(context.getExternalFilesDir(null), "movies/$movieId")
        if (!dir.exists()) return null
        // Searches nested folders too, matches extensions ignoring case, and skips files under 1
        // MiB.
        return dir.walkTopDown()
            .filter { it.isFile && it.extension.lowercase() in videoExt && it.length() >= 1024 * 1024 }
            .maxByOrNull { it.length() }
    }

    fun delete(context: Context, movieId: String) {
        File(context.getExternalFilesDir(null), "movies/$movieId").deleteRecursively()
    }
}
