/*
 * Binds a callback to one season number. Invoking it passes that number on.
 */
package com.example.kayaliott.ui.components

class SeasonSelectAction(
    private val onSeasonSelected: (Int) -> Unit,
    private val seasonNumber: Int
) : () -> Unit {

    override fun invoke() {
        onSeasonSelected(seasonNumber)
    }

}
