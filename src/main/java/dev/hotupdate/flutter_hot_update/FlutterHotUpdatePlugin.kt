/*
 * Connects the Flutter method and event channels to HotUpdateBootstrap. restart and cancel are
 * answered directly on the calling thread, while status, confirm and stage run on a cached thread
 * pool and post their result, and stage's progress events, back to the main looper. Those posts
 * are dropped once the engine has detached. The activity tracked through ActivityAware is what
 * restart launches from, and the executor is recreated if the plugin is attached again after a
 * shutdown.
 */
package dev.hotupdate.flutter_hot_update

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class FlutterHotUpdatePlugin :
    FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler, ActivityAware {

    private lateinit var channel: MethodChannel
    private lateinit var events: EventChannel
    private var activity: Activity? = null
    /**
     * Blocks a second restart request; cleared after a delay or when launching fails.
     */
    private var restarting = false
    /**
     * Checked inside every main-thread post so replies queued before detach are not sent.
     */
    private var attached = false
    private val main = Handler(Looper.getMainLooper())
    private var sink: EventChannel.EventSink? = null
    /**
     * A var because onDetachedFromEngine shuts it down and onAttachedToEngine replaces it.
     */
    private var executor: ExecutorService = Executors.newCachedThreadPool()

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        attached = true
        if (executor.isShutdown) executor = Executors.newCachedThreadPool()
        channel = MethodChannel(binding.binaryMessenger, "flutter_hot_update")
        events = EventChannel(binding.binaryMessenger, "flutter_hot_update/events")
        channel.setMethodCallHandler(this)
        events.setStreamHandler(this)
    }

    /**
     * Only one listener at a time; a new onListen replaces the previous sink.
     */
    override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink?) { sink = eventSink }
    override fun onCancel(arguments: Any?) { sink = null }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "restart") { restart(result); return }

        if (call.method == "cancel") {
            HotUpdateBootstrap.cancel()
            result.success(null)
            return
        }

        // Unknown methods are rejected here, before any work reaches the pool.
        if (call.method !in listOf("status", "confirm", "stage")) {
            result.notImplemented()
            return
        }

        executor.execute {
            try {
                // Missing confirm ids become empty strings, and stage arguments that are not a map
                // become an empty map.
                val value = when (call.method) {
                    "status" -> HotUpdateBootstrap.status()
                    "confirm" -> HotUpdateBootstrap.confirm(
                        call.argument("compiledPatchId") ?: "",
                        call.argument("resourcePatchId") ?: ""
                    )
                    else -> HotUpdateBootstrap.stage(call.arguments as? Map<String, Any?> ?: emptyMap()) { event ->
                        main.post { if (attached) sink?.success(event) }
                    }
                }
                // MethodChannel.Result must be answered on the platform thread, hence the post to
                // the main looper.
                main.post { if (attached) result.success(value) }
            } catch (error: Exception) {
                main.post {
                    if (!attached) return@post
                    // Only UpdateException passes its code and message through; any other
                    // exception becomes internal_error with a generic message.
                    val code = (error as? UpdateException)?.code ?: "internal_error"
                    val message = (error as? UpdateException)?.message ?: "Hot update operation failed"
                    result.error(code, message, null)
                }
            }
        }
    }

    private fun restart(result: MethodChannel.Result) {
        val current = activity
        // Needs an attached activity that is neither finishing nor destroyed and currently has
        // window focus.
        if (current == null || current.isFinishing || current.isDestroyed || !current.hasWindowFocus()) {
            result.error("restart_unavailable", "A foreground activity is required", null)
            return
        }
        if (restarting) {
            result.error("busy", "Restart already requested", null)
            return
        }
        try {
            val status = HotUpdateBootstrap.status()
            // All three must hold: for example releaseMode true with a pending patch but
            // startupConfirmed false still yields restart_not_ready.
            if (status["releaseMode"] != true || status["pendingPatchId"] == null ||
                status["startupConfirmed"] != true
            ) {
                result.error(
                    "restart_not_ready",
                    "A confirmed release with a staged patch is required",
                    null
                )
                return
            }
            if (current.packageManager.getLaunchIntentForPackage(current.packageName) == null) {
                result.error("restart_unavailable", "No launcher activity is available", null)
                return
            }
            // Set before launching so a request arriving while the restart activity starts gets
            // busy.
            restarting = true
            current.startActivity(
                Intent(current, HotUpdateRestartActivity::class.java)
                    .putExtra("hot_update_main_pid", android.os.Process.myPid())
            )
            // After 7000 ms the flag clears, so if this process is still alive another restart can
            // be requested.
            main.postDelayed({ restarting = false }, 7_000)
            result.success(null)
        } catch (error: Exception) {
            // Cleared on failure so the caller may retry; the message is fixed whatever the cause.
            restarting = false
            val code = (error as? UpdateException)?.code ?: "restart_failed"
            result.error(code, "Unable to restart the application; close and reopen it", null)
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) { activity = binding.activity }
    /**
     * While the activity is recreated for a configuration change, restart answers
     * restart_unavailable.
     */
    override fun onDetachedFromActivityForConfigChanges() { activity = null }
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }
    override fun onDetachedFromActivity() { activity = null }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Cleared first so posts already queued from pool threads are dropped.
        attached = false
        sink = null
        channel.setMethodCallHandler(null)
        events.setStreamHandler(null)
        // Running tasks may still finish, but their replies are discarded because attached is
        // false.
        executor.shutdown()
    }
}
