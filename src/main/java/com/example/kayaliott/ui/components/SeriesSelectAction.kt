/*
 * Binds a callback to one series. Invoking it with no arguments passes series.id on.
 */
package com.example.kayaliott.ui.components

import com.example.kayaliott.models.GeoSeries

class SeriesSelectAction(
    private val onSeriesSelected: (Int) -> Unit,
    private val series: GeoSeries
) : () -> Unit {

    override fun invoke() {
        onSeriesSelected(series.id)
    }
}
