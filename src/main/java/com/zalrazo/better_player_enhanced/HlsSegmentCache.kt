/*
 * Holds the one on-disk media cache shared by segments, precached resources and HLS keys, and
 * builds cache-backed data sources over it. getOrCreate opens the cache lazily in the app cache
 * folder, capped at 1 GiB with least-recently-used eviction. factory wraps an upstream factory so
 * that reads go through that cache, report to an HlsSegmentTraffic and use keys derived from the
 * scope and a stable form of the URL.
 */
package com.zalrazo.better_player_enhanced

import android.content.Context
import android.util.Base64
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File
import java.security.MessageDigest

@OptIn(UnstableApi::class)
object HlsSegmentCache {
    private const val MAX_BYTES = 1024L * 1024L * 1024L
    private var cache: SimpleCache? = null

    /**
     * Synchronized so that concurrent first calls create only one SimpleCache, since a second
     * instance on the same folder throws. If creation throws, cache stays null and the next call
     * tries again.
     */
    @Synchronized
    internal fun getOrCreate(context: Context): SimpleCache {
        cache?.let { return it }
        return SimpleCache(
            File(context.cacheDir, "betterPlayerHlsSegments"),
            LeastRecentlyUsedCacheEvictor(MAX_BYTES),
            StandaloneDatabaseProvider(context)
        ).also { cache = it }
    }

    fun factory(
        context: Context,
        scope: String,
        upstream: DataSource.Factory,
        traffic: HlsSegmentTraffic
    ): DataSource.Factory? {
        val sharedCache = try {
            getOrCreate(context.applicationContext)
        } catch (error: Exception) {
            android.util.Log.w("HlsSegmentCache", "Cache unavailable: ${error.javaClass.simpleName}")
            return null
        }
        return CacheDataSource.Factory()
            .setCache(sharedCache)
            .setUpstreamDataSourceFactory(upstream)
            .setEventListener(traffic)
            .setFlags(
                CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR or
                    CacheDataSource.FLAG_BLOCK_ON_CACHE
            )
            .setCacheKeyFactory { spec ->
                val name = resourceName(spec.uri)
                // Keys are URL-safe Base64 of SHA-256 over the scope, a NUL and the resource name,
                // so the same segment under two scopes is stored twice and never shared.
                val digest = MessageDigest.getInstance("SHA-256")
                    .digest("$scope\u0000$name".toByteArray())
                Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            }
    }

    // Host, port, path and the sorted query parameters, leaving out auth_key.
    private fun resourceName(uri: android.net.Uri): String {
        // A URI that isn't hierarchical is used whole.
        if (!uri.isHierarchical) return uri.toString()
        val stable = android.net.Uri.Builder()
            .encodedPath(uri.encodedPath.orEmpty())
        uri.queryParameterNames
            .filterNot { it == "auth_key" }
            .sorted()
            .forEach { name ->
                uri.getQueryParameters(name).forEach { stable.appendQueryParameter(name, it) }
            }
        return "${uri.host.orEmpty().lowercase()}:${uri.port}\u0000${stable.build()}"
    }
}
