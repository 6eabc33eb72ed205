/*
 * Tests two helpers without any activity. SecurityUtils.sanitizeErrorMessage maps raw error text
 * to fixed user messages. M3U8StartPositionFixer is a Media3 DataSource wrapper that rewrites
 * playlists as they are read. The read helper opens the fixer over a byte array and drains it in
 * 7-byte chunks, so the rewrite must hold across small reads and the length returned by open must
 * match the bytes delivered.
 */
package com.example.kayaliott

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import com.example.kayaliott.util.SecurityUtils
import com.example.kayaliott.utils.M3U8StartPositionFixer
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecurityAndPlaylistTest {

    @Test
    fun errorsAreShownWithoutAddressesAsPlainText() {
        // Timeout and refused-connection texts are replaced by category messages that keep none of
        // the address, port or URL.
        assertEquals("Connection timeout. Please check your internet connection.",
            SecurityUtils.sanitizeErrorMessage("failed to connect to /10.9.8.100:9191 after 10000ms: timeout"))
        assertEquals("Unable to connect to server. Please try again later.",
            SecurityUtils.sanitizeErrorMessage("Connection refused by http://10.9.8.100:9191/api"))
        assertEquals("Authentication failed. Please log in again.", SecurityUtils.sanitizeErrorMessage("HTTP 401"))
        assertEquals("Content not available. It may have been removed.", SecurityUtils.sanitizeErrorMessage("HTTP 404"))
        assertEquals("Server error. Please try again later.", SecurityUtils.sanitizeErrorMessage("HTTP 500"))
        // A null message and text matching no known pattern get two different generic messages.
        assertEquals("An unexpected error occurred. Please try again.", SecurityUtils.sanitizeErrorMessage(null))
        assertEquals("An error occurred. Please try again.", SecurityUtils.sanitizeErrorMessage("Invalid credentials"))
    }

    @Test
    fun playlistsGetAStartTagAfterTheVersionAndOtherFilesPassThrough() {
        // CRLF line endings come out as LF, and "#EXT-X-START:TIME-OFFSET=0" is inserted directly
        // after "#EXT-X-VERSION".
        val playlist = "#EXTM3U\r\n#EXT-X-VERSION:3\r\n#EXT-X-TARGETDURATION:2\r\nseg0.ts\r\n#EXT-X-ENDLIST"
        val fixed = read("http://127.0.0.1:8080/hls/movie/1/u/p/master.m3u8", playlist)
        assertEquals("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-START:TIME-OFFSET=0\n#EXT-X-TARGETDURATION:2\nseg0.ts\n#EXT-X-ENDLIST", fixed)

        // Without a version line no tag is added; only the line endings change.
        assertEquals("#EXTM3U\nseg0.ts", read("http://h/a.m3u8", "#EXTM3U\r\nseg0.ts"))
        // A .ts URL passes through byte for byte even when its content looks like a playlist, so
        // the choice depends on the URL.
        assertEquals(playlist, read("http://h/seg0.ts", playlist))
    }

    @Test
    fun aPlaylistThatFailsMidwayStillClosesItsConnection() {
        var closed = false
        // This upstream opens with an unknown length, fails on the first read and records whether
        // close was called.
        val upstream = object : DataSource {
            override fun addTransferListener(transferListener: TransferListener) {}
            override fun open(dataSpec: DataSpec) = C.LENGTH_UNSET.toLong()
            override fun read(buffer: ByteArray, offset: Int, length: Int): Int = throw IOException("connection reset")
            override fun getUri(): Uri? = null
            override fun close() { closed = true }
        }
        val fixer = M3U8StartPositionFixer(upstream)
        // The read error surfaces from open, so the playlist is read during open; closing
        // afterwards must still reach upstream.
        assertThrows(IOException::class.java) { fixer.open(DataSpec(Uri.parse("http://h/a.m3u8"))) }
        fixer.close()
        assertTrue(closed)
    }

    private fun read(url: String, content: String): String {
        val fixer = M3U8StartPositionFixer(ByteArrayDataSource(content.toByteArray()))
        val length = fixer.open(DataSpec(Uri.parse(url))).toInt()
        val out = java.io.ByteArrayOutputStream()
        // A 7-byte buffer forces many reads, which exercises the rewritten content across chunk
        // borders.
        val buffer = ByteArray(7)
        while (true) {
            val n = fixer.read(buffer, 0, buffer.size)
            // Stops on 0 or a negative return such as C.RESULT_END_OF_INPUT.
            if (n <= 0) break
            out.write(buffer, 0, n)
        }
        fixer.close()
        // The length returned by open must equal the bytes actually delivered, which after
        // rewriting differ from the input size.
        assertEquals(length, out.size())
        return out.toString("UTF-8")
    }
}
