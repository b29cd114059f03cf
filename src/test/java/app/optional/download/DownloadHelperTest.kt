/*
 * Unit tests for DownloadHelper's two lookups, which feed in the engine's exception classes and
 * status numbers directly. mapError is checked in order: a listed engine code comes first, then an
 * HTTP error by its status, then engine network codes; anything else, null included, gives 9999.
 */
package app.optional.download

import g.wrapper.social_base.downloader.cm
import g.wrapper.social_base.downloader.co
import org.junit.Assert.assertEquals
import org.junit.Test

class DownloadHelperTest {
    @Test
    fun mapErrorTakesListedCodesThenHttpThenNetworkElseUnknown() {
        assertEquals(DownloadHelper.ErrorData(1001, "error_insufficient_space"), DownloadHelper.mapError(cm(1006, "")))
        // co carries the HTTP status, so 404 gets its own code while 502 falls to the generic HTTP
        // one.
        assertEquals(DownloadHelper.ErrorData(4404, "error_http_404"), DownloadHelper.mapError(co(1004, "", 404)))
        assertEquals(DownloadHelper.ErrorData(4999, "error_unknown_http"), DownloadHelper.mapError(co(1004, "", 502)))
        assertEquals(DownloadHelper.ErrorData(3999, "error_unknown_network"), DownloadHelper.mapError(cm(1056, "")))
        assertEquals(DownloadHelper.ErrorData(9999, "error_unknown"), DownloadHelper.mapError(cm(1234, "")))
        assertEquals(DownloadHelper.ErrorData(9999, "error_unknown"), DownloadHelper.mapError(null))
    }

    @Test
    fun mapStatusTurnsEngineStatesIntoPublicOnes() {
        // queued, downloading, done, failed, paused, canceled
        assertEquals(listOf(0, 1, 2, 3, 4, 5), listOf(1, 4, -3, -1, -2, -4).map { DownloadHelper.mapStatus(it) })
    }
}
