/*
 * Checks how the position store weighs its cached positions against those the server reports, and
 * that a save the server refused is sent again with the next one. Episodes are built from the
 * "midnight-chimes" series as the server lists it, copied with whatever position and recorded date
 * a case needs. The first test reads positions through getPosition; the second switches RxJava's
 * IO scheduler so that saves finish before setPosition returns.
 */
package com.bravebex.android

import com.bravebex.android.anansisdk.model.LoginRequest
import com.bravebex.android.mediaservice.model.EpisodeInfo
import com.bravebex.android.model.AnansiApp
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class PositionManagerTest {
    private val positions = AnansiApp.container.position
    private val series by lazy { AnansiApp.container.anansi.api.getSeries("midnight-chimes").blockingFirst() }
    /**
     * The episode as the server would report it: position [position], recorded at [recorded]; null
     * fields mean the server holds none.
     */
    private fun episode(n: Int, position: Int? = null, recorded: Date? = null) =
        EpisodeInfo(series, series.episodeList!![n - 1].copy(position = position, dateRecorded = recorded))

    @Test fun cachedPositionWinsOnlyOverOlderServerPositionsAndInexactOnesSnapToStartAndEnd() {
        val user = signUp()
        val before = Date(System.currentTimeMillis() - 60_000)
        val after = Date(System.currentTimeMillis() + 60_000)
        positions.setPosition(episode(5), 200)
        idleUntil { serverPosition(user, episode(5)) == 200 }
        // The cached 200 beats a server position recorded a minute ago.
        assertEquals(200, positions.getPosition(episode(5, 50, before), true))
        // A server position recorded a minute ahead beats the cache.
        assertEquals(500, positions.getPosition(episode(5, 500, after), true))
        // The older server 50 is expected here, unlike at 111, so the newer position at 112 must
        // have displaced the cached 200.
        assertEquals(50, positions.getPosition(episode(5, 50, before), true))
        val length = episode(5).episode.length
        // The test expects 29 to snap to 0 and length - 4 to snap to length, while 30 and length -
        // 5 stay as they are.
        assertEquals(listOf(0, 30, length - 5, length, length),
            listOf(29, 30, length - 5, length - 4, length).map { positions.getPosition(episode(5, it, after)) })
    }

    @Test fun positionsTheServerRefusedAreResentWithTheNextSave() {
        val user = signUp()
        val (e6, e7) = episode(6) to episode(7)
        // Trampoline runs each save's network call on this thread, so the assertion just after
        // setPosition sees its outcome; the finally block restores the schedulers for later tests.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        try {
            val anansi = AnansiApp.container.anansi
            // The stub server knows no such token and answers 401, so this save is refused.
            anansi.authenticate("expired-token", user)
            positions.setPosition(e6, 120)
            assertNull(serverPosition(user, e6))
            // Logs in for real with the password signUp uses.
            anansi.authenticate(anansi.api.login(LoginRequest(user, "secret1")).blockingFirst().token, user)
            positions.setPosition(e7, 60)
            // Both are expected on the server, so e6's refused 120 went out with e7's save.
            assertEquals(listOf(120, 60), listOf(e6, e7).map { serverPosition(user, it) })
        } finally {
            RxJavaPlugins.reset()
        }
    }
}
