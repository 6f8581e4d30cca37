package com.zalrazo.better_player_enhanced

import android.net.Uri

/** Registry of warm HLS sessions keyed by id, with at most one session per scope. */
internal object HlsWarmSessions {
    private const val MAX_MANIFEST_BYTES = 1024 * 1024
    private const val MAX_SESSIONS = 4
    private const val MAX_KEYS = 64

    private val sessions = mutableMapOf<String, HlsWarmSession>()

    @Synchronized
    fun register(
        id: String,
        scope: String,
        uri: Uri,
        manifest: String,
        keys: Map<String, ByteArray> = emptyMap(),
    ) {
        // Only finished playlists, carrying the end tag, are accepted. Empty id or scope fails.
        require(id.isNotEmpty() && scope.isNotEmpty() && manifest.contains("#EXT-X-ENDLIST"))
        val bytes = manifest.toByteArray(Charsets.UTF_8)
        require(bytes.size <= MAX_MANIFEST_BYTES)
        // Each key must be 16 bytes, the AES-128 key size.
        require(keys.size <= MAX_KEYS && keys.values.all { it.size == 16 })
        // Allows at most four sessions and one per scope. Otherwise IllegalArgumentException.
        require(sessions.size < MAX_SESSIONS && sessions.values.none { it.scope == scope })

        // A session replaced under the same id is cancelled so that its blocked readers are released.
        sessions.put(id, HlsWarmSession(id, scope, uri, bytes, keys))?.cancel()
    }

    @Synchronized
    fun find(scope: String?): HlsWarmSession? =
        sessions.values.firstOrNull { it.scope == scope }

    @Synchronized
    fun promote(id: String) {
        // Throws IllegalStateException for an unknown id.
        checkNotNull(sessions[id]).promote()
    }

    @Synchronized
    fun release(id: String) {
        // An unknown id does nothing.
        sessions.remove(id)?.cancel()
    }

    @Synchronized
    fun clear() {
        // Cancel comes before removal so readers blocked on these sessions are released.
        sessions.values.forEach(HlsWarmSession::cancel)
        sessions.clear()
    }
}
