/*
 * Exercises the hls_cache channel end to end on Robolectric. A fake Engine delivers Dart-style
 * calls to a fresh HlsCachePlugin, a LoopbackServer supplies segments and keys while counting
 * requests, and play reads data as the player does. The tests cover precache caching and budgets,
 * precache errors and cancel, per-scope key storage, warm sessions that serve from memory and hold
 * segment reads until promote, and the limits warm keeps. After each test the plugin detaches,
 * clearing warm sessions, and the server stops.
 */
package com.zalrazo.better_player_enhanced

import dev.hotupdate.example.Engine
import dev.hotupdate.example.play
import dev.hotupdate.example.show
import dev.hotupdate.flutter_hot_update.LoopbackServer
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * JUnit makes a new instance per test, so the engine, plugin and server are fresh each time.
 */
@RunWith(RobolectricTestRunner::class)
class HlsCacheTest {
    private val app = RuntimeEnvironment.getApplication()
    private val engine = Engine(app)
    private val plugin = HlsCachePlugin().apply { onAttachedToEngine(engine.binding) }
    private val server = LoopbackServer()
    /**
     * 20,000 bytes counting 0..255 over and over, and a 16-byte key whose byte i is i*7.
     */
    private val segment = ByteArray(20_000) { it.toByte() }
    private val key = ByteArray(16) { (it * 7).toByte() }

    @After
    fun close() {
        plugin.onDetachedFromEngine(engine.binding)
        server.close()
    }

    private fun call(method: String, arguments: Map<String, Any?>) = engine.call("hls_cache", method, arguments)

    /**
     * The default budget is 1 shl 20 = 1,048,576 bytes, and every precache uses the scope "show".
     */
    private fun precache(id: String, url: String, maxBytes: Long = 1 shl 20) =
        mapOf("id" to id, "scope" to "show", "url" to url, "maxBytes" to maxBytes)

    @Test
    fun precacheFillsTheCacheOnceWithinItsBudget() {
        val url = server.serve("/seg1.ts", segment)
        // The two URLs differ in query order and auth_key. The test expects the second precache to
        // be served wholly from cache with only one server request, so neither difference makes a
        // new cache entry.
        val first = call("precache", precache("a", "$url?b=2&a=1&auth_key=one")).value
        assertEquals(mapOf("status" to "complete", "downloadedBytes" to 20_000L, "cachedBytes" to 0L), first)
        val again = call("precache", precache("b", "$url?a=1&auth_key=two&b=2")).value
        assertEquals(mapOf("status" to "complete", "downloadedBytes" to 0L, "cachedBytes" to 20_000L), again)
        assertEquals(1, server.requests.get())

        // With a 5,000-byte budget, the download stops at exactly 5,000 bytes and reports
        // budgetReached.
        val budget = call("precache", precache("c", server.serve("/seg2.ts", segment), maxBytes = 5_000)).value as Map<*, *>
        assertEquals("budgetReached" to 5_000L, budget["status"] to budget["downloadedBytes"])
    }

    @Test
    fun precacheRefusesBadRequestsAndReportsFailuresAndCancel() {
        // A non-HTTP scheme is refused with an error code. A 404 or a text/html body still replies
        // success, with the status "failed".
        assertEquals("invalid_precache", call("precache", precache("a", "ftp://host/seg.ts")).code)
        assertEquals("failed", call("precache", precache("a", server.serve("/gone.ts", segment, status = 404))).value
            .let { (it as Map<*, *>)["status"] })
        assertEquals("failed", call("precache", precache("a", server.serve("/page.ts", segment, "text/html"))).value
            .let { (it as Map<*, *>)["status"] })

        // At 100 ms per 1 KiB chunk, 20 chunks take about 2 s, which leaves time for the duplicate
        // and the cancel to land while this download is still pending.
        val slowUrl = server.serve("/slow.ts", segment, pause = 100)
        val slow = engine.send("hls_cache", "precache", precache("a", slowUrl))
        // A second precache under a running id is refused while the first still runs.
        assertEquals("duplicate_precache", call("precache", precache("a", slowUrl)).code)
        assertEquals(null, call("cancelPrecache", mapOf("id" to "a")).value)
        // The cancelled reply comes back on the looper, so the test waits for it.
        engine.runUntil { slow.done }
        assertEquals("cancelled", (slow.value as Map<*, *>)["status"])
    }

    @Test
    fun keysAreCachedPerScopeAndUrl() {
        // The server has a key at this path, but the test expects zero requests, so every read
        // below comes from the key cache.
        val url = server.serve("/key", ByteArray(16))
        val write = mapOf("scope" to "show", "url" to "$url?auth_key=one", "bytes" to key)
        assertEquals(null, call("writeKey", write).code)
        // A different auth_key still finds the key. Another scope finds nothing and gets null.
        assertTrue(key.contentEquals(call("readKey", mapOf("scope" to "show", "url" to "$url?auth_key=two")).value as ByteArray))
        assertEquals(null, call("readKey", mapOf("scope" to "other", "url" to url)).value)
        // A key of 15 bytes or an empty scope is refused with key_cache_failed.
        assertEquals("key_cache_failed", call("writeKey", write + ("bytes" to ByteArray(15))).code)
        assertEquals("key_cache_failed", call("writeKey", write + ("scope" to "")).code)

        // With no warm session, play reads through the key cache alone and returns the stored key
        // as hex.
        assertEquals(show(key), play(app, "key", "show", url))
        assertEquals(0, server.requests.get())
    }

    @Test
    fun warmSessionServesFromMemoryAndGatesTheNetwork() {
        // This host is never served. The manifest and the key must come from the warm session's
        // memory.
        val keyUrl = "https://cdn.example/key1"
        val manifest = "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"$keyUrl\"\nseg1.ts\n#EXT-X-ENDLIST\n"
        val warm = mapOf("id" to "w1", "scope" to "show", "url" to "https://cdn.example/index.m3u8",
            "manifest" to manifest, "keys" to mapOf(keyUrl to key))
        assertEquals(null, call("warm", warm).code)
        // With a null url, play uses the session's own url.
        assertEquals(manifest, play(app, "manifest", "show", null))
        assertEquals(show(key), play(app, "key", "show", keyUrl))

        val url = server.serve("/seg1.ts", segment)
        var read = ""
        // The segment read runs on a thread because it is expected to block until promote.
        val reader = thread { read = play(app, "segment", "show", url) }
        reader.join(300)
        assertTrue("a gated read waits for promote", reader.isAlive)
        // Promote lets the held read finish. The join waits up to 10 s.
        assertEquals(null, call("promote", mapOf("id" to "w1")).code)
        reader.join(10_000)
        assertEquals("20000 bytes", read)

        // Release, or a new warm under the same id, ends the session and fails its blocked readers.
        for ((method, arguments) in listOf("release" to mapOf("id" to "w2"), "warm" to warm + mapOf("id" to "w2", "scope" to "later"))) {
            read = ""
            // A fresh w2 session in scope "next" each round. Its reply is not checked.
            call("warm", warm + mapOf("id" to "w2", "scope" to "next"))
            val released = thread { read = play(app, "segment", "next", url) }
            released.join(300)
            call(method, arguments)
            released.join(10_000)
            // On failure the assertion message shows what the read returned.
            assertTrue(read, read.startsWith("error IOException"))
        }
    }

    @Test
    fun warmRefusesWhatItCannotHold() {
        // A minimal accepted warm: an ENDLIST-only manifest and no keys.
        val warm = mapOf("id" to "w0", "scope" to "s0", "url" to "https://cdn.example/a.m3u8", "manifest" to "#EXT-X-ENDLIST")
        // A manifest without ENDLIST, or a 15-byte key, is refused.
        assertEquals("invalid_warm", call("warm", warm + ("manifest" to "#EXTM3U\nseg1.ts\n")).code)
        assertEquals("invalid_warm", call("warm", warm + ("keys" to mapOf("k" to ByteArray(15)))).code)
        (0..3).forEach { assertEquals(null, call("warm", warm + mapOf("id" to "w$it", "scope" to "s$it")).code) }
        // The test expects refusal for w9 reusing scope s0, and for a fifth session w4 while
        // w0..w3 are held.
        assertEquals("invalid_warm", call("warm", warm + ("id" to "w9")).code)
        assertEquals("invalid_warm", call("warm", warm + mapOf("id" to "w4", "scope" to "s4")).code)
        assertEquals("unknown_session", call("promote", mapOf("id" to "w9")).code)
        assertEquals("notImplemented", call("evict", emptyMap()).code)
        // Detach clears the sessions, so after reattaching the first warm is accepted again.
        plugin.onDetachedFromEngine(engine.binding)
        plugin.onAttachedToEngine(engine.binding)
        assertEquals("sessions end with the engine", null, call("warm", warm).code)
    }
}
