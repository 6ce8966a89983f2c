package com.zalmenex.party

import android.widget.LinearLayout

/**
 * Function object that forwards its captured values to handleLambda41 when invoked.
 */
internal class TvActivityLambda41(val layout: LinearLayout, val activity: TvActivity, val value1: String, val value2: String, val job: DownloadJob, val value3: String) :
    () -> Any? {
    override fun invoke(): Any? = handleLambda41(layout, activity, value1, value2, job, value3)
}
