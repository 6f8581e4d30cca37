/*
 * Runs one start of the example app as an interactive host. It attaches both plugins and a focused
 * activity to a fake engine, then runs the Dart bundle through FlutterInjector, so the printed
 * bundle path, AOT arguments and asset list show which code and assets are active. It then reads
 * commands from standard input. Channel lines are turned from JSON into the values Dart's codec
 * would deliver and sent with Engine.call. Player lines read HLS data on threads of their own, and
 * a successful restart ends the run after replaying the restart activity.
 */
package dev.hotupdate.example

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import com.zalrazo.better_player_enhanced.HlsCachePlugin
import com.zalrazo.better_player_enhanced.HlsKeyCache
import com.zalrazo.better_player_enhanced.HlsSegmentCache
import com.zalrazo.better_player_enhanced.HlsSegmentTraffic
import com.zalrazo.better_player_enhanced.HlsWarmSessions
import dev.hotupdate.flutter_hot_update.FlutterHotUpdatePlugin
import dev.hotupdate.flutter_hot_update.HotUpdateRestartActivity
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowProcess

/**
 * The example host: one start of the example app, which Robolectric runs as Android. It plays the
 * device (DeviceApp), the Flutter engine, Dart and the video player. Each line on standard input is
 * `<channel> <method> [JSON arguments]` or `player manifest|key|segment <scope> [url]`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = DeviceApp::class)
class ExampleHost {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        // Engine: attach the plugins and the focused launcher activity, then run the Dart bundle.
        val engine = Engine(app)
        // The activity is driven through resume and given window focus before the plugin receives
        // it, as HotUpdateTest does before testing restart.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).get()
        FlutterHotUpdatePlugin().apply {
            onAttachedToEngine(engine.binding)
            onAttachedToActivity(ActivityPluginBinding { activity })
        }
        HlsCachePlugin().onAttachedToEngine(engine.binding)
        // Each event the plugin pushes is printed as "event <map>".
        engine.listen("flutter_hot_update/events") { println("event $it") }
        val injector = FlutterInjector.instance()
        val jni = injector.flutterJNIFactory.provideFlutterJNI()
        // The JNI comes from the injector's factory, so whatever factory is installed decides the
        // AssetManager. HotUpdateTest checks that a running patch gives a bundlePath under
        // hot_update/<id>/flutter_assets.
        jni.runBundleAndSnapshotFromLibrary(injector.flutterLoader().findAppBundlePath(), "main", null, app.assets, null)
        println("bundle ${jni.bundlePath}")
        println("aot ${injector.flutterLoader().initializationArgs?.joinToString(" ")}")
        println("files ${jni.assetManager.list(jni.bundlePath)?.joinToString(" ")}")

        // Dart: one method call a line.
        while (true) {
            // End of input returns and ends the run.
            val line = readlnOrNull()?.trim() ?: return
            // A limit of 3 keeps JSON with spaces whole: `hls_cache warm {"id": "w1"}` splits into
            // hls_cache, warm and the whole object.
            val words = line.split(Regex("\\s+"), limit = 3)
            // Blank and one-word lines are skipped.
            if (words.size < 2) continue
            if (words[0] == "player") {
                val target = words.getOrElse(2) { "" }.split(Regex("\\s+"))
                // Runs on its own thread, so a read held by a warm session does not stop the input
                // loop, and a later promote line can release it.
                thread { println("player ${words[1]} ${play(app, words[1], target[0], target.getOrNull(1))}") }
                continue
            }
            val reply = try {
                // The JSON must be an object. A JSON array, malformed text, an unknown channel or
                // a timeout all throw and are caught below.
                engine.call(words[0], words[1], words.getOrNull(2)?.let { dart(JSONObject(it), null) })
            } catch (error: Exception) {
                // The failure is printed and the loop moves on to the next line.
                println("not sent: $error")
                continue
            }
            println(reply)
            // Only a restart that returned no error code is followed through.
            if (words[1] == "restart" && reply.code == null) {
                // The app asked for the restart activity, which ends this process and starts the app.
                val intent = shadowOf(activity).nextStartedActivity
                val restart = Robolectric.buildActivity(HotUpdateRestartActivity::class.java, intent).create().get()
                // -1 when the extra is absent, which the restart activity treats as nothing to
                // kill.
                val pid = intent.getIntExtra("hot_update_main_pid", -1)
                // Prints whether ShadowProcess recorded a kill of the main pid.
                println("killed $pid ${ShadowProcess.wasKilled(pid)}")
                // The launcher intent that the restart activity started.
                println("started ${shadowOf(restart).nextStartedActivity}")
                // The run ends here, as the old process would.
                return
            }
        }
    }

    /** JSON as Dart's codec hands it on; numbers under "bytes" or in "keys" stand for a Uint8List. */
    private fun dart(value: Any?, key: String?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { dart(value.get(it), if (key == "keys") "bytes" else it) }
        is JSONArray -> if (key == "bytes") ByteArray(value.length()) { value.getInt(it).toByte() }
            else List(value.length()) { dart(value.get(it), null) }
        // JSONObject.NULL becomes Kotlin null. Worked example: {"keys":{"u":[1,2]}} passes the key
        // "bytes" to the value under "u", so [1,2] becomes a ByteArray. {"bytes":[1,2]} gives the
        // same, and any other array becomes a List.
        JSONObject.NULL -> null
        else -> value
    }
}

/** Reads as the video player does: through a warm session when the scope has one. */
fun play(app: Context, kind: String, scope: String, url: String?): String = try {
    // The session may be null. Any failure below returns "error <Class>: <message>" rather than
    // throwing, which HlsCacheTest checks as "error IOException".
    val session = HlsWarmSessions.find(scope)
    val http = DefaultHttpDataSource.Factory()
    // A manifest needs a warm session. A key read goes through the key cache, wrapped by the
    // session when there is one. A segment goes through the segment cache and then the session's
    // gate, which HlsCacheTest shows holding the read until promote.
    val source: DataSource = when (kind) {
        "manifest" -> checkNotNull(session) { "No warm session" }.manifestSource()
        "key" -> HlsKeyCache.source(app, scope, http.createDataSource()).let { session?.auxiliarySource(it) ?: it }
        else -> checkNotNull(HlsSegmentCache.factory(app, scope, http, HlsSegmentTraffic())).createDataSource()
            .let { session?.gateSource(it) ?: it }
    }
    // An explicit url wins, then the session's url, then Uri.EMPTY.
    val uri = url?.let(Uri::parse) ?: session?.uri ?: Uri.EMPTY
    val bytes = ByteArrayOutputStream()
    try {
        // The finally below closes the source even when open throws.
        source.open(DataSpec.Builder().setUri(uri).build())
        val buffer = ByteArray(8192)
        while (true) {
            val count = source.read(buffer, 0, buffer.size)
            // Stops only at the end-of-input marker. A count of 0 is written and reading goes on.
            if (count == C.RESULT_END_OF_INPUT) break
            bytes.write(buffer, 0, count)
        }
    } finally {
        source.close()
    }
    // The result is UTF-8 text for a manifest, hex for a key, and a byte count such as "20000
    // bytes" for a segment.
    when (kind) {
        "manifest" -> bytes.toString(Charsets.UTF_8.name())
        "key" -> show(bytes.toByteArray())
        else -> "${bytes.size()} bytes"
    }
} catch (error: Exception) {
    "error ${error.javaClass.simpleName}: ${error.message}"
}
