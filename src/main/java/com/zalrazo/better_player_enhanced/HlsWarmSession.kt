/*
 * Serves a prepared HLS manifest from memory and holds other network reads back behind a one-shot
 * latch until the session is promoted or cancelled. manifestSource replays the stored manifest
 * bytes. auxiliarySource answers URIs found in keys from memory and routes everything else through
 * gateSource, whose open blocks in awaitNetwork. promote and cancel both release the latch, so
 * after either call all waiting and later opens go ahead; a cancelled session then fails them with
 * IOException instead of reaching upstream.
 */
package com.zalrazo.better_player_enhanced

import android.net.Uri
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.IOException
import java.util.concurrent.CountDownLatch

internal class HlsWarmSession(
    val id: String,
    val scope: String,
    val uri: Uri,
    val manifest: ByteArray,
    val keys: Map<String, ByteArray> = emptyMap(),
) {
    /**
     * Written by cancel and read by loader threads without a lock, so volatile makes the write
     * visible to them.
     */
    @Volatile
    private var cancelled = false

    /**
     * Count of one: the first promote or cancel opens it for good, and later countDown calls do
     * nothing.
     */
    private val gate = CountDownLatch(1)

    /** Opens the network gate for every reader waiting on it. */
    fun promote() {
        gate.countDown()
    }

    /** Marks the session cancelled and releases every blocked reader. */
    fun cancel() {
        // The flag is set before countDown so a reader woken by the latch already sees it when
        // awaitNetwork checks it after await returns.
        cancelled = true
        gate.countDown()
    }

    @Throws(IOException::class)
    fun awaitNetwork() {
        try {
            gate.await()
        } catch (error: InterruptedException) {
            // Catching InterruptedException clears the thread's interrupt status, so it is
            // restored before converting to IOException.
            Thread.currentThread().interrupt()
            throw IOException("Warm preparation interrupted", error)
        }
        if (cancelled) throw IOException("Warm preparation cancelled")
    }

    fun manifestSource(): DataSource =
        object : DataSource {
            // Each manifestSource call wraps the same array in a new ByteArrayDataSource, so every
            // returned source keeps its own read position.
            private val source = ByteArrayDataSource(manifest)

            override fun addTransferListener(transferListener: TransferListener) =
                source.addTransferListener(transferListener)

            override fun open(dataSpec: DataSpec): Long {
                // Manifest opens never wait on the gate; they only fail once the session is
                // cancelled.
                if (cancelled) throw IOException("Warm preparation cancelled")
                return source.open(dataSpec)
            }

            override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
                source.read(buffer, offset, length)

            override fun getUri(): Uri = this@HlsWarmSession.uri

            override fun close() = source.close()
        }

    fun auxiliarySource(upstream: DataSource): DataSource =
        object : DataSource {
            // Starts as upstream so getUri, read or close before the first open delegate there;
            // each open replaces it.
            private var source: DataSource = upstream

            override fun addTransferListener(transferListener: TransferListener) =
                upstream.addTransferListener(transferListener)

            override fun open(dataSpec: DataSpec): Long {
                if (cancelled) throw IOException("Warm preparation cancelled")
                // Lookup uses the exact string form of the requested URI; a hit is served from
                // memory without waiting, and a miss goes through gateSource and blocks until
                // promote or cancel.
                source = keys[dataSpec.uri.toString()]?.let(::ByteArrayDataSource)
                    ?: gateSource(upstream)
                return source.open(dataSpec)
            }

            override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
                source.read(buffer, offset, length)

            override fun getUri(): Uri? = source.uri

            override fun getResponseHeaders(): Map<String, List<String>> =
                source.responseHeaders

            override fun close() = source.close()
        }

    fun gateSource(source: DataSource): DataSource =
        object : DataSource {
            override fun addTransferListener(transferListener: TransferListener) =
                source.addTransferListener(transferListener)

            override fun open(dataSpec: DataSpec): Long {
                awaitNetwork()
                return source.open(dataSpec)
            }

            override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
                source.read(buffer, offset, length)

            override fun getUri(): Uri? = source.uri

            override fun getResponseHeaders(): Map<String, List<String>> =
                source.responseHeaders

            override fun close() = source.close()
        }
}
