/*
 * Exposes HLS caching to Dart on the "hls_cache" method channel. Each method hands off to a
 * helper: precache, the key cache or warm sessions. Exceptions the helpers throw for bad warm or
 * promote calls become error replies with fixed codes. The application context is kept from attach
 * for the helpers, and detach unregisters the handler and clears all warm sessions, so sessions
 * end with the engine.
 */
package com.zalrazo.better_player_enhanced

import android.content.Context
import android.net.Uri
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Serves the "hls_cache" channel: precache, key cache and warm sessions. */
class HlsCachePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context

    /**
     * Must run before any call arrives, since channel and context are lateinit.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "hls_cache")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // A missing id becomes "". cancelPrecache, warm, promote and release all use it.
        val id = call.argument<String>("id").orEmpty()
        when (call.method) {
            "precache" -> HlsPrecache.start(context, call, result)
            "cancelPrecache" -> {
                HlsPrecache.cancel(id)
                result.success(null)
            }
            "readKey" -> HlsKeyCache.handle(context, call, result, write = false)
            "writeKey" -> HlsKeyCache.handle(context, call, result, write = true)
            "warm" -> try {
                // Missing strings become "" and missing keys an empty map. HlsCacheTest expects
                // invalid_warm for a 15-byte key or a manifest without #EXT-X-ENDLIST.
                HlsWarmSessions.register(
                    id,
                    call.argument<String>("scope").orEmpty(),
                    Uri.parse(call.argument<String>("url").orEmpty()),
                    call.argument<String>("manifest").orEmpty(),
                    call.argument<Map<String, ByteArray>>("keys").orEmpty()
                )
                result.success(null)
            } catch (_: IllegalArgumentException) {
                result.error("invalid_warm", "Invalid warm session", null)
            }
            "promote" -> try {
                // An id with no session surfaces as IllegalStateException and is reported as
                // unknown_session.
                HlsWarmSessions.promote(id)
                result.success(null)
            } catch (_: IllegalStateException) {
                result.error("unknown_session", "Unknown warm session", null)
            }
            "release" -> {
                // Replies success whether or not a session had that id.
                HlsWarmSessions.release(id)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Once the handler is dropped, later calls on this channel find no handler.
        channel.setMethodCallHandler(null)
        // Releases the readers blocked on warm sessions.
        HlsWarmSessions.clear()
    }
}
