/*
 * Wraps each upstream source Media3 asks for in an M3U8StartPositionFixer, so .m3u8 playlists
 * start at offset zero.
 */
package com.example.kayaliott.utils

import androidx.media3.datasource.DataSource

/**
 * M3U8 Fixer Factory for Media3
 */
class M3U8StartPositionFixerFactory(
    private val upstreamFactory: DataSource.Factory
) : DataSource.Factory {

    override fun createDataSource(): DataSource {
        // Each fixer gets its own upstream, because it keeps per-open playlist state.
        return M3U8StartPositionFixer(upstreamFactory.createDataSource())
    }
}
