package com.bravebex.android

import com.bravebex.android.model.AnansiApp
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class AnansiTest {
    /**
     * Checks how toError turns a failure into a code and a message, from a real 401, from a
     * non-JSON error body and from a network error.
     */
    @Test fun toErrorReadsTheServersMessageOrFallsBack() {
        val anansi = AnansiApp.container.anansi
        val unauthorized = anansi.api.getNews().blockingFirstOrNullError()
        // getNews without a login gets a 401 from the server, and the server's own message is
        // kept.
        assertEquals(401 to "Please log in.", anansi.toError(unauthorized).let { it.code to it.message })
        val html = HttpException(Response.error<Any>(502, ResponseBody.create(null, "<html>Bad gateway</html>")))
        // An HTML body gives code 0 and a generic message; an IOException gives code 0 and no
        // message.
        assertEquals(0 to "There is a problem with the Tidewell servers. Please try again later.", anansi.toError(html).let { it.code to it.message })
        assertEquals(0 to null, anansi.toError(IOException("no network")).let { it.code to it.message })
    }

    /**
     * Takes the stream's first notification and returns its error; if the stream emitted a value
     * first, the !! throws.
     */
    private fun <T> io.reactivex.Observable<T>.blockingFirstOrNullError(): Throwable = materialize().blockingFirst().error!!
}
