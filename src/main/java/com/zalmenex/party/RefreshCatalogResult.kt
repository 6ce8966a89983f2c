/*
 * Runs a catalog refresh for the activity and returns its result.
 */
package com.zalmenex.party

internal class RefreshCatalogResult(private val activity: TvActivity) {
    suspend operator fun invoke(): CatalogResult = Catalog.refresh(activity)
}
