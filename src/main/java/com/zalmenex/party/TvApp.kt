/*
 * Hooks Downloads to the application object when the app process starts.
 */
package com.zalmenex.party

import android.app.Application

class TvApp : Application() {
    override fun onCreate() { super.onCreate(); Downloads.attach(this) }
}
