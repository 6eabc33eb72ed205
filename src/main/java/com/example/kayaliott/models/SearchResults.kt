/*
 * Search hits split into live, movie and series lists of StreamItem.
 */
package com.example.kayaliott.models

data class SearchResults(
    val live: List<StreamItem>,
    val movies: List<StreamItem>,
    val series: List<StreamItem>
)
