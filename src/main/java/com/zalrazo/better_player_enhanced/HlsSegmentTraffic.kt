/*
 * Tallies one read's traffic by listening both to the HTTP transfer callbacks and to the cache's
 * read events. Network bytes go to one counter and bytes served from cache to the other, and
 * snapshot reports both. Atomic counters let the thread running the source add while another
 * thread reads them.
 */
package com.zalrazo.better_player_enhanced

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.cache.CacheDataSource
import java.util.concurrent.atomic.AtomicLong

/**
 * Counts the bytes of one read: those the HTTP source transfers over the network, and those the
 * cache serves. Read from the worker thread while the source runs.
 */
@OptIn(UnstableApi::class)
class HlsSegmentTraffic : TransferListener, CacheDataSource.EventListener {
    private val upstreamBytes = AtomicLong()
    private val cacheBytes = AtomicLong()

    override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}

    override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}

    override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
        // Transfers not flagged as network are left out here. Cache hits are counted through
        // onCachedBytesRead instead.
        if (isNetwork) upstreamBytes.addAndGet(bytesTransferred.toLong())
    }

    override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}

    override fun onCachedBytesRead(cacheSizeBytes: Long, cachedBytesRead: Long) {
        cacheBytes.addAndGet(cachedBytesRead)
    }

    override fun onCacheIgnored(reason: Int) {}

    /**
     * The two counters are read one after the other, so during a read the pair may come from
     * slightly different moments.
     */
    fun snapshot(): Map<String, Any> =
        mapOf("upstreamBytes" to upstreamBytes.get(), "cacheBytes" to cacheBytes.get())
}
