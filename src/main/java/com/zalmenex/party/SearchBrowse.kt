/*
 * Passes the query straight to Tmdb.search, so exceptions reach the caller, unlike loadHomeRails.
 */
package com.zalmenex.party

internal suspend fun searchBrowse(activity: TvActivity, asked: String) = Tmdb.search(activity, asked)
