/*
 * Stands in for the Flutter engine in JVM tests. A BinaryMessenger and a plugin binding let
 * plugins register channel handlers. send and call look a channel's handler up and invoke it with
 * a Reply. runUntil drives the main looper so that replies posted there arrive. A channel must
 * have a registered handler of the right kind, or the cast throws.
 */
package dev.hotupdate.example

import android.content.Context
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** The Flutter engine's part: the binding that plugins attach to, and Dart's calls on channels. */
class Engine(context: Context) {
    val messenger = BinaryMessenger()
    val binding = FlutterPlugin.FlutterPluginBinding(context, messenger)

    /** Sends a method call as Dart does; the reply comes on the main looper. */
    fun send(channel: String, method: String, arguments: Any? = null): Reply = Reply().also {
        (messenger.handlers[channel] as MethodChannel.MethodCallHandler).onMethodCall(MethodCall(method, arguments), it)
    }

    /**
     * Blocks, pumping the looper, until the reply has come. send returns at once, so a test can
     * act while a call is still pending.
     */
    fun call(channel: String, method: String, arguments: Any? = null): Reply =
        send(channel, method, arguments).also { reply -> runUntil { reply.done } }

    /**
     * Subscribes with null arguments and wraps the lambda as the EventSink that the plugin pushes
     * events into.
     */
    fun listen(channel: String, sink: (Any?) -> Unit) =
        (messenger.handlers[channel] as EventChannel.StreamHandler).onListen(null, EventChannel.EventSink(sink))

    /** Runs the main looper in real time, as the engine's platform thread does, until the condition holds. */
    fun runUntil(condition: () -> Boolean) {
        // One deadline covers the whole wait: 60 s of wall time from entry.
        val deadline = System.currentTimeMillis() + 60_000
        var last = System.currentTimeMillis()
        while (!condition()) {
            // Checked before each step, so the first step after the deadline throws
            // IllegalStateException("Timed out").
            check(last < deadline) { "Timed out" }
            Thread.sleep(5)
            val now = System.currentTimeMillis()
            // Advances the looper by exactly the wall time since the last step, for example about
            // 5 ms, so delayed posts fire when they would in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
        }
    }
}

/**
 * Records the one outcome of a call. A null code means success; notImplemented is recorded under
 * the code "notImplemented".
 */
class Reply : MethodChannel.Result {
    var done = false
    var value: Any? = null
    var code: String? = null
    private var message: String? = null

    override fun success(result: Any?) = finish(result, null, null)
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = finish(null, errorCode, errorMessage)
    override fun notImplemented() = finish(null, "notImplemented", null)

    private fun finish(result: Any?, errorCode: String?, errorMessage: String?) {
        value = result
        code = errorCode
        message = errorMessage
        done = true
    }

    /**
     * Forms the reply lines that ExampleHost prints and the tests compare.
     */
    override fun toString() = when (code) {
        null -> "success ${show(value)}"
        "notImplemented" -> "notImplemented"
        else -> "error $code $message"
    }
}

/**
 * Byte arrays are shown as lowercase hex, so byteArrayOf(1, -1) gives "01ff". Any other value uses
 * its toString.
 */
fun show(value: Any?): String = when (value) {
    is ByteArray -> value.joinToString("") { "%02x".format(it) }
    else -> value.toString()
}
