/*
 * Downloads one HLS resource over HTTP into the shared segment cache ahead of playback, under a
 * byte budget, a 20-second limit and cancellation by id. start checks the arguments, registers a
 * Job under its id in jobs and queues the download on a single executor, so downloads run one at a
 * time in order. cancel and the timeout both go through Job.cancel, which sets a flag the download
 * loop polls and interrupts the working thread. Each run answers the channel on the main thread
 * with a status and the upstream and cache byte counts from HlsSegmentTraffic.
 */
package com.zalrazo.better_player_enhanced

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object HlsPrecache {
    private val executor = Executors.newSingleThreadExecutor()
    private val jobs = ConcurrentHashMap<String, Job>()
    private val main = Handler(Looper.getMainLooper())

    /**
     * An unknown or finished id is ignored; an id still queued is flagged, so its run skips the
     * download.
     */
    fun cancel(id: String) {
        jobs[id]?.cancel()
    }

    fun start(
        context: Context,
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        val id = call.argument<String>("id").orEmpty()
        val scope = call.argument<String>("scope").orEmpty()
        val uri = android.net.Uri.parse(call.argument("url") ?: "")
        // Defaults to 32 MiB; zero is allowed and stops before the first read, while a negative
        // budget is rejected.
        val maxBytes = call.argument<Number>("maxBytes")?.toLong() ?: 32L * 1024 * 1024
        if (id.isEmpty() || scope.isEmpty() || uri.scheme !in listOf("http", "https") || maxBytes < 0) {
            result.error("invalid_precache", "Invalid resource or budget", null)
            return
        }
        val job = Job()
        // putIfAbsent checks and inserts in one step, so two starts with the same id cannot both
        // run; the id is freed only when its run ends.
        if (jobs.putIfAbsent(id, job) != null) {
            result.error("duplicate_precache", "Duplicate task id", null)
            return
        }
        val headers = call.argument<Map<String, String>>("headers").orEmpty()
        executor.execute {
            job.thread = Thread.currentThread()
            val timeout = Runnable { job.cancel() }
            // The 20 seconds count from when the run starts on the executor, so time spent queued
            // is not included.
            main.postDelayed(timeout, 20_000)
            val traffic = HlsSegmentTraffic()
            // Responses typed text/ or containing json are rejected by the HTTP source, so such
            // bodies are not cached and the run ends as failed.
            val source = DefaultHttpDataSource.Factory()
                .setConnectTimeoutMs(8_000)
                .setReadTimeoutMs(8_000)
                .setDefaultRequestProperties(headers)
                .setContentTypePredicate { contentType ->
                    !contentType.lowercase().run { startsWith("text/") || contains("json") }
                }
                .setTransferListener(traffic)
            val factory = HlsSegmentCache.factory(context, scope, source, traffic)
            val data = factory?.createDataSource()
            var status = "cancelled"
            try {
                // Without a cache the run throws at once and reports failed.
                if (data == null) error("Cache unavailable")
                if (!job.cancelled.get()) {
                    val length = data.open(DataSpec.Builder().setUri(uri).build())
                    val buffer = ByteArray(8192)
                    var bytesRead = 0L
                    var outcome = "complete"
                    // A known length stops the loop once that many bytes are read; an unset length
                    // reads until end of input.
                    while (!job.cancelled.get() && (length == C.LENGTH_UNSET.toLong() || bytesRead != length)) {
                        // The budget counts only bytes fetched from the network, so parts already
                        // cached are read without spending it. Example: maxBytes 10000 after 8192
                        // downloaded leaves 1808, and the next read asks for at most 1808 bytes.
                        val upstream = traffic.snapshot()["upstreamBytes"] as Long? ?: 0L
                        val remaining = maxBytes - upstream
                        if (remaining <= 0) {
                            outcome = "budgetReached"
                            break
                        }
                        val read = data.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                        if (read == C.RESULT_END_OF_INPUT) {
                            break
                        }
                        bytesRead += read
                    }
                    // A cancel that lands after the loop still leaves the status as cancelled.
                    if (!job.cancelled.get()) {
                        status = outcome
                    }
                }
            } catch (_: Exception) {
                // An interrupt from Job.cancel tends to surface as an exception, which here counts
                // as cancelled rather than failed.
                status = if (job.cancelled.get()) "cancelled" else "failed"
            } finally {
                try {
                    data?.close()
                } catch (_: Exception) {
                }
                // After this the timeout can no longer fire for this job, the id can be reused,
                // and the interrupt flag is cleared so the shared executor thread does not carry
                // it into the next job.
                main.removeCallbacks(timeout)
                job.thread = null
                jobs.remove(id)
                Thread.interrupted()
            }
            val response = mapOf(
                "status" to status,
                "downloadedBytes" to (traffic.snapshot()["upstreamBytes"] as Long? ?: 0L),
                "cachedBytes" to (traffic.snapshot()["cacheBytes"] as Long? ?: 0L)
            )
            main.post { result.success(response) }
        }
    }

    private class Job {
        val cancelled = AtomicBoolean(false)
        /**
         * Volatile so that cancel on the main thread sees the thread set by the run; while it is
         * null, only the flag is set.
         */
        @Volatile var thread: Thread? = null
        fun cancel() {
            cancelled.set(true)
            thread?.interrupt()
        }
    }
}
