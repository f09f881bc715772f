package ru.garrato.familyassistant.push

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FaPushTest {
    @Test
    fun fcmRegistrarRetryRules() {
        val a1 = FcmAttempt(SessionLease(SessionIdentity("u1", "d1", "g"), "http://x", "t", "r"), "f", 1)
        val queue = ArrayDeque<() -> Unit>()
        val delays = mutableListOf<Long>()
        val statuses = ArrayDeque<Int>()
        val results = mutableListOf<Pair<Long, Int>>()
        var current: FcmAttempt? = a1
        var onSend: () -> Unit = {}
        lateinit var r: FcmRegistrar
        r = FcmRegistrar({ d, w -> delays += d; queue += w }, { current }, { onSend(); statuses.removeFirst() },
            { a, s -> results += a.tokenVersion to s })
        fun go(vararg s: Int, afterRequest: () -> Unit = {}) {
            statuses += s.toList(); delays.clear(); results.clear()
            r.request(); afterRequest()
            while (queue.isNotEmpty()) queue.removeFirst()()
            assertTrue("all sent", statuses.isEmpty())
        }
        // Network failure, 404, 503 and 429 retry with growing pauses; 400 ends the chain.
        go(0, 404, 503, 429, 400)
        assertEquals(listOf(0L, 2_000L, 15_000L, 60_000L, 300_000L), delays)
        assertEquals(listOf(0, 404, 503, 429, 400), results.map { it.second })
        // The attempt changed during the send: the stale 503 is not recorded, a new chain sends anew.
        onSend = { current = a1.copy(tokenVersion = 2); onSend = {} }
        go(503, 200)
        assertEquals(listOf(2L to 200), results)
        assertEquals(listOf(0L, 0L), delays)
        // Cancelled during the send: nothing recorded, no retry.
        onSend = { r.cancel() }
        go(503)
        assertEquals(listOf(0L), delays)
        // Cancelled before it runs, or nothing to read: nothing sent.
        onSend = {}
        go(afterRequest = { r.cancel() })
        current = null
        go()
        assertTrue(results.isEmpty())
    }
}
