/*
 * Stores and reads 16-byte HLS keys in the shared segment cache, and wraps a player's key data
 * source so that fetched keys land in that cache too. Channel calls reach handle, which runs a
 * read or a write on one worker thread and posts the outcome to the main thread. Both paths go
 * through transfer, which opens a CacheDataSource under a single key built by key and accepts only
 * entries of exactly 16 bytes. The "key-v2:" hex keys can never equal the Base64 keys of
 * HlsSegmentCache, whose URL-safe alphabet has no colon, so both kinds share one cache.
 */
package com.zalrazo.better_player_enhanced

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheDataSource
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.concurrent.Executors

object HlsKeyCache {
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /**
     * Every read is keyed by scope and URL alone, whatever position or length the spec asks for.
     * FLAG_IGNORE_CACHE_ON_ERROR sends reads upstream once the cache fails, and
     * FLAG_BLOCK_ON_CACHE waits for an entry that another reader holds locked.
     */
    fun source(context: Context, scope: String, upstream: DataSource): DataSource = try {
        CacheDataSource.Factory()
            .setCache(HlsSegmentCache.getOrCreate(context.applicationContext))
            .setCacheKeyFactory { spec -> key(scope, spec.uri.toString()) }
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR or CacheDataSource.FLAG_BLOCK_ON_CACHE)
            .setUpstreamDataSourceFactory { upstream }
            .createDataSource()
    } catch (_: Exception) {
        // If the cache cannot be created, keys are still fetched from upstream, only without
        // caching.
        upstream
    }

    fun handle(
        context: Context,
        call: MethodCall,
        result: MethodChannel.Result,
        write: Boolean
    ) {
        // One worker thread runs calls in turn, so a read queued after a write for the same key
        // sees that write; the Result is answered only on the main thread.
        worker.execute {
            try {
                val scope = call.argument<String>("scope").orEmpty()
                val url = call.argument<String>("url").orEmpty()
                // A write answers null on success, and a read answers the key or null on a miss.
                // An empty scope, a size other than 16 or a failed transfer throws and becomes
                // key_cache_failed.
                val value = if (write) {
                    write(context, scope, url, call.argument("bytes") ?: ByteArray(0))
                    null
                } else {
                    read(context, scope, url)
                }
                main.post { result.success(value) }
            } catch (_: Exception) {
                main.post { result.error("key_cache_failed", "Key cache unavailable", null) }
            }
        }
    }

    /**
     * With no upstream set, only bytes already in the cache can be read; a miss throws inside
     * transfer and comes back as null.
     */
    internal fun read(context: Context, scope: String, uri: String): ByteArray? =
        transfer(context, scope, uri, bytes = null)

    internal fun write(context: Context, scope: String, uri: String, bytes: ByteArray) {
        require(bytes.size == 16)
        // A transfer that fails returns null, which fails the write.
        checkNotNull(transfer(context, scope, uri, bytes))
    }

    private fun transfer(
        context: Context,
        scope: String,
        url: String,
        bytes: ByteArray?
    ): ByteArray? {
        require(scope.isNotEmpty())
        val cacheKey = key(scope, url)
        val cacheFactory = CacheDataSource.Factory()
            .setCache(HlsSegmentCache.getOrCreate(context.applicationContext))
            .setCacheKeyFactory { cacheKey }
            .setFlags(CacheDataSource.FLAG_BLOCK_ON_CACHE)
        if (bytes != null) {
            // Reading through this upstream copies the given bytes into the cache under cacheKey,
            // which is how a write stores them.
            cacheFactory.setUpstreamDataSourceFactory { ByteArrayDataSource(bytes) }
        }
        val source = cacheFactory.createDataSource()
        return try {
            source.open(DataSpec.Builder().setUri(url).build())
            val output = ByteArrayOutputStream(16)
            // One byte beyond the key size so that oversized entries are rejected.
            val buffer = ByteArray(17)
            // Trace: a 16-byte entry gives one read of 16, the loop runs again and meets end of
            // input, and 16 bytes are returned. A 20-byte entry gives 17 on its first read, the
            // loop stops at size 17, and takeIf yields null. Short reads simply add up.
            while (output.size() <= 16) {
                val read = source.read(buffer, 0, buffer.size)
                if (read == C.RESULT_END_OF_INPUT) break
                output.write(buffer, 0, read)
            }
            output.toByteArray().takeIf { it.size == 16 }
        } catch (_: Exception) {
            null
        } finally {
            source.close()
        }
    }

    // Hashes the scope with the path and the sorted query parameters, leaving out auth_key. An
    // opaque URI, such as a data URI, has no query parameters and hashes its scheme-specific part.
    private fun key(scope: String, url: String): String {
        val uri = android.net.Uri.parse(url)
        val stable = android.net.Uri.Builder()
            .encodedPath(uri.encodedPath ?: uri.encodedSchemeSpecificPart.orEmpty())
        (if (uri.isHierarchical) uri.queryParameterNames else emptySet())
            .filterNot { it == "auth_key" }
            .sorted()
            .forEach { name ->
                uri.getQueryParameters(name).forEach { stable.appendQueryParameter(name, it) }
            }
        // The NUL byte keeps scope and URL apart in the hashed text, so a scope cannot run into
        // the path.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$scope\u0000${stable.build()}".toByteArray())
            .joinToString("") { "%02x".format(it) }
        return "key-v2:$digest"
    }
}
