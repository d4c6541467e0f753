/*
 * Tests EpisodeInfo: how its URL is fetched, cached, renewed once expired and refused when the
 * account's trial has ended, and how duration and air date are formatted from raw episode data.
 */
package com.bravebex.android

import com.bravebex.android.anansisdk.model.EpisodeResponse
import com.bravebex.android.anansisdk.model.EpisodeUrlResponse
import com.bravebex.android.anansisdk.model.SeriesResponse
import com.bravebex.android.mediaservice.model.EpisodeInfo
import com.bravebex.android.model.NeedSubscriptionError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class EpisodeInfoTest {
    /**
     * getUrl gets one callback for success and one for failure, both storing into answer. The wait
     * ends when either one fires, so the result is the URL string or the error.
     */
    private fun EpisodeInfo.fetch(): Any {
        var answer: Any? = null
        getUrl({ answer = it }, { answer = it })
        idleUntil { answer != null }
        return answer!!
    }

    @Test fun urlIsCachedUntilItExpiresAndRefusedWithoutASubscription() {
        val user = signUp()
        val info = episode("midnight-chimes", 1)
        val cached = info.url
        // Moves the cached URL's expiry into the past through reflection, so the next fetch must
        // ask the server again.
        EpisodeInfo::class.java.getDeclaredField("_url").apply { isAccessible = true }
            .let { it.set(info, (it.get(info) as EpisodeUrlResponse).copy(expires = Date(System.currentTimeMillis() - 1000))) }
        val renewed = info.fetch()
        assertNotEquals(cached, renewed)
        assertEquals(renewed, info.url)

        val account = HostedApp.server.accounts[user.lowercase()]!!
        // A trial started 15 days ago has ended. A new EpisodeInfo has nothing cached, so the
        // request is refused with NeedSubscriptionError. After the trial restarts now, the same
        // object gets the URL.
        synchronized(HostedApp.server) { account.trialStart = Date(System.currentTimeMillis() - 15 * 86_400_000L) }
        val refused = EpisodeInfo(info.series, info.episode)
        assertTrue(refused.fetch() is NeedSubscriptionError)
        synchronized(HostedApp.server) { account.trialStart = Date() }
        assertTrue((refused.fetch() as String).contains("/audio/midnight-chimes/episode-1.mp3"))
    }

    @Test fun durationAndAirDateFollowTheEpisodeData() {
        // The series holds only what duration and dateAired read; nothing here calls the server.
        val series = SeriesResponse("s", "S", Date(), listOf("Drama"), 1950, 1950, 1, null, false, null)
        fun episode(length: Int, specificity: Int) = EpisodeInfo(series, EpisodeResponse("e", "E", 0, length,
            SimpleDateFormat("yyyy-MM-dd").parse("1950-07-04")!!, specificity.toShort(), null, null, null))
        // Seconds become minutes:seconds with no hours field: 59 gives 0:59, 125 gives 2:05 and
        // 3600 gives 60:00.
        assertEquals(listOf("0:59", "2:05", "60:00"), listOf(59, 125, 3600).map { episode(it, 1).duration })
        // Specificity 1 gives year-month-day, 2 year-month, 3 the year alone, and 4 null.
        assertEquals(listOf("1950-07-04", "1950-07", "1950", null), (1..4).map { episode(60, it).dateAired })
    }
}
