/*
 * Binds one series item to the click callback, so invoking it reports that item.
 */
package com.example.kayaliott.ui.screens

import com.example.kayaliott.models.GeoSeries

internal class SeriesClickHandler(private val onSeriesClick: (GeoSeries) -> Unit, private val seriesItem: GeoSeries) : () -> Unit {
    override fun invoke() = onSeriesClick(seriesItem)
}
