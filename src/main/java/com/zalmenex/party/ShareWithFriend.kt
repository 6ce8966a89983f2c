package com.zalmenex.party

import android.widget.LinearLayout

/**
 * Function object that forwards its captured values to shareWithFriend when invoked.
 */
internal class ShareWithFriend(val picker: LinearLayout, val activity: TvActivity, val name: String, val token: String, val job: DownloadJob, val userId: String) :
    () -> Any? {
    override fun invoke(): Any? = shareWithFriend(picker, activity, name, token, job, userId)
}
