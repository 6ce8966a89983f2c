/*
 * Carries the titles plus an error message, which is null only after a successful fetch.
 */
package com.zalmenex.party

data class CatalogResult(
    val movies: List<Movie>,
    val error: String?
)
