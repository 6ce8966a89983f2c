/*
 * Loads remote images into an ImageView on a background thread and keeps recently used bitmaps in
 * a small shared cache. The view's tag records the URL it wants, so a download that finishes after
 * the view got another URL is dropped.
 */
package com.zalmenex.party

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL

/**
 * The map is access-ordered, so reading an entry makes it newest. A put that brings it to 49
 * entries evicts the least recently used one.
 */
private val imageCache = object : LinkedHashMap<String, Bitmap>(32, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>?): Boolean = size > 48
}

fun ImageView.loadRemote(url: String) {
    tag = url
    if (url.isBlank()) {
        setImageBitmap(null)
        return
    }
    val cached: Bitmap? = synchronized(imageCache) { imageCache[url] }
    if (cached != null) {
        setImageBitmap(cached)
        return
    }
    Thread {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.setRequestProperty("User-Agent", "Rivu/0.1")
            val bytes = try {
                connection.inputStream.use { it.readBytes() }
            } finally {
                connection.disconnect()
            }

            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            var sample = 1
            // Doubles the sample until the image fits 720x1080. A 2000x3000 image goes to 2, then
            // 4, which decodes at 500x750.
            while (bounds.outWidth / sample > 720 || bounds.outHeight / sample > 1080) sample *= 2
            val options = BitmapFactory.Options().apply {
                inSampleSize = sample
                // Decodes without density scaling, and the density set below makes the bitmap draw
                // at screen density.
                inScaled = false
            }
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            bitmap?.let {
                it.density = resources.displayMetrics.densityDpi
                synchronized(imageCache) { imageCache[url] = it }
            }
            post {
                if (tag == url && bitmap != null) setImageBitmap(bitmap)
            }
        } catch (e: Exception) {
            // keep placeholder
        }
    }.start()
}
