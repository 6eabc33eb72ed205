package com.example.kayaliott.utils

import android.net.Uri
import android.util.Log
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.ByteArrayInputStream
import kotlin.text.Charsets

/**
 * M3U8 Start Position Fixer
 *
 * For .m3u8 URIs:
 * 1. Reads the whole playlist from upstream
 * 2. Injects #EXT-X-START after #EXT-X-VERSION
 * 3. Keeps the modified content in memory
 * 4. Serves reads from the modified content
 *
 * Other URIs are passed through to the upstream source.
 */
class M3U8StartPositionFixer(
    private val upstreamDataSource: DataSource
) : DataSource {

    /**
     * Holds the upstream URI captured during a playlist open; cleared on close.
     */
    private var cachedUri: Uri? = null
    private var isM3U8 = false

    // Modified playlist content
    private var byteArrayInputStream: ByteArrayInputStream? = null

    companion object {
        private const val TAG = "M3U8Fixer"
    }

    override fun addTransferListener(transferListener: TransferListener) {
        upstreamDataSource.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        try {
            // Only the exact URI text is tested, so a query string or fragment after ".m3u8" sends
            // the request through unchanged.
            isM3U8 = dataSpec.uri.toString().endsWith(".m3u8")
            if (!isM3U8) {
                return upstreamDataSource.open(dataSpec)
            }

            // Step 1: read the whole original playlist
            upstreamDataSource.open(dataSpec)
            // Captured before the upstream is closed so getUri still has an answer afterwards.
            cachedUri = upstreamDataSource.uri

            // The whole playlist is held in memory; open does not return until upstream reports
            // end of input.
            val originalBytes = readAllBytes(upstreamDataSource)
            val originalContent = String(originalBytes, Charsets.UTF_8)

            // The upstream is closed here for playlists, which is why close() skips it when isM3U8
            // is set.
            upstreamDataSource.close()

            // Step 2: inject the START tag
            val fixedContent = fixM3U8Content(originalContent)

            // Step 3: keep the modified content
            val fixedBytes = fixedContent.toByteArray(Charsets.UTF_8)
            byteArrayInputStream = ByteArrayInputStream(fixedBytes)

            // The returned length is the modified size, one tag line longer than the original when
            // a version line is present.
            return fixedBytes.size.toLong()

        } catch (e: Exception) {
            Log.e(TAG, "M3U8Fixer exception in open(): ${e.message}", e)
            // close() skips the upstream for playlists, so a playlist that failed midway closes it here.
            if (isM3U8) upstreamDataSource.close()
            // Logged and rethrown so the player still sees the failure.
            throw e
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        return if (isM3U8) {
            // Read from the modified content
            byteArrayInputStream?.read(buffer, offset, length) ?: -1
        } else {
            upstreamDataSource.read(buffer, offset, length)
        }
    }

    /**
     * Falls back to the upstream URI for pass-through requests.
     */
    override fun getUri(): Uri? = cachedUri ?: upstreamDataSource.uri

    override fun close() {
        byteArrayInputStream?.close()
        byteArrayInputStream = null
        cachedUri = null
        if (!isM3U8) {
            upstreamDataSource.close()
        }
    }

    /**
     * Collects bytes one at a time into a list until read returns -1.
     */
    private fun readAllBytes(dataSource: DataSource): ByteArray {
        val buffer = ByteArray(8192)
        val result = mutableListOf<Byte>()

        while (true) {
            val bytesRead = dataSource.read(buffer, 0, buffer.size)
            if (bytesRead == -1) break
            for (i in 0 until bytesRead) {
                result.add(buffer[i])
            }
        }

        return result.toByteArray()
    }

    /**
     * Injects the START tag right after the first #EXT-X-VERSION line
     */
    private fun fixM3U8Content(originalContent: String): String {
        // Line splitting also handles CRLF, but output is rejoined with LF only.
        val lines = originalContent.lines()
        val fixedLines = mutableListOf<String>()
        var startTagAdded = false

        for (line in lines) {
            fixedLines.add(line)

            // Insert the START tag right after #EXT-X-VERSION
            if (!startTagAdded && line.startsWith("#EXT-X-VERSION:")) {
                // One tag is added only after the first matching version line; later ones are left
                // alone.
                fixedLines.add("#EXT-X-START:TIME-OFFSET=0")
                startTagAdded = true
                Log.i(TAG, "Injected #EXT-X-START:TIME-OFFSET=0 tag")
            }
        }

        // Without a version line the playlist is returned unchanged apart from line endings.
        if (!startTagAdded) {
            Log.w(TAG, "WARNING: #EXT-X-VERSION tag not found in m3u8")
        }

        return fixedLines.joinToString("\n")
    }
}
