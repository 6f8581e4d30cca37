/*
 * Tests the hot update plugin and bootstrap across simulated app starts. stage downloads a signed
 * package from a LoopbackServer and reports its phases as events. nextStart resets bootstrap state
 * and runs initialize as a new process would. status, confirm, cancel and restart are checked
 * through the flutter_hot_update channel. Patches that fail verification or are never confirmed
 * are rolled back and listed as failed. restart needs an activity and a staged patch, and a second
 * one while the first is under way is refused.
 */
package dev.hotupdate.flutter_hot_update

import dev.hotupdate.example.Engine
import dev.hotupdate.example.MainActivity
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import java.io.File
import java.security.KeyPairGenerator
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class HotUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val engine = Engine(app)
    private val plugin = FlutterHotUpdatePlugin().apply { onAttachedToEngine(engine.binding) }
    private val server = LoopbackServer()
    /**
     * Filled by the event channel listener registered in init, in arrival order.
     */
    private val events = mutableListOf<Map<*, *>>()

    init {
        engine.listen("flutter_hot_update/events") { events += it as Map<*, *> }
    }

    @After
    fun close() = server.close()

    private fun call(method: String, arguments: Any? = null) = engine.call("flutter_hot_update", method, arguments)

    /**
     * Each call gets a fresh UUID path, because the server cannot register the same path twice,
     * for example when p2 is staged a second time.
     */
    private fun stage(id: String, body: ByteArray = patchPackage(id)) =
        call("stage", mapOf("patchId" to id, "packageUrl" to server.serve("/${UUID.randomUUID()}/$id.zip", body)))

    private fun status() = call("status").value as Map<*, *>

    /**
     * Returns [runningPatchId, lastRollback, failedPatchIds] in that order.
     */
    private fun rollback() = listOf("runningPatchId", "lastRollback", "failedPatchIds").map(status()::get)

    /**
     * Resets bootstrap state first, so initialize runs again as it would in a new process.
     */
    private fun nextStart() {
        newProcess()
        HotUpdateBootstrap.initialize(app)
    }

    @Test
    fun stagedPatchRunsAtNextStartUntilConfirmed() {
        // The stage reply is already "ready", and the events passed through downloading and
        // verifying in that order.
        assertEquals(mapOf("patchId" to "p1", "phase" to "ready"), stage("p1").value)
        assertEquals(listOf("downloading", "verifying", "ready"), events.map { it["phase"] }.distinct())
        assertEquals("p1", status()["pendingPatchId"])

        // After the next start the pending patch is running but not yet confirmed.
        nextStart()
        val started = status()
        assertEquals(listOf(null, "p1", false), listOf("pendingPatchId", "runningPatchId", "startupConfirmed").map(started::get))
        val injector = FlutterInjector.instance()
        val library = "${app.filesDir}/flutter_hot_update_v1/p1/libapp.so"
        // The only AOT argument points the engine at the staged library under filesDir.
        assertEquals(listOf("--aot-shared-library-name=$library"), injector.flutterLoader().initializationArgs.toList())
        val jni = injector.flutterJNIFactory.provideFlutterJNI()
        // Reading the identity file through this JNI's AssetManager shows that the patch's assets,
        // not the app's, back the bundle.
        jni.runBundleAndSnapshotFromLibrary(injector.flutterLoader().findAppBundlePath(), "main", null, app.assets, null)
        assertEquals("hot_update/p1/flutter_assets", jni.bundlePath)
        val identity = jni.assetManager.open("${jni.bundlePath}/.hot_update_identity.json").reader().readText()
        assertEquals("""{"patchId":"p1"}""", identity)

        // Confirm is refused unless both ids match the running patch.
        assertEquals("identity_mismatch", call("confirm", mapOf("compiledPatchId" to "p1", "resourcePatchId" to "p0")).code)
        assertEquals(true, call("confirm", mapOf("compiledPatchId" to "p1", "resourcePatchId" to "p1")).value
            .let { it as Map<*, *> }["startupConfirmed"])
    }

    @Test
    fun startRollsBackCorruptAndUnconfirmedPatches() {
        stage("p1")
        // Changing the staged library after stage makes the next start fail verification and roll
        // back.
        File(app.filesDir, "flutter_hot_update_v1/p1/libapp.so").writeText("other code")
        nextStart()
        assertEquals(listOf(null, "verification_failed", listOf("p1")), rollback())

        stage("p2")
        nextStart()
        // Two starts with no confirm in between roll p2 back as unconfirmed. A failed id cannot be
        // staged again.
        nextStart()
        assertEquals(listOf(null, "startup_unconfirmed", listOf("p1", "p2")), rollback())
        assertEquals("patch_failed", stage("p2").code)
    }

    @Test
    fun stageRejectsTamperedAndForeignPackages() {
        // Tampering changes the library after signing, giving checksum_invalid. A new 2048-bit key
        // makes a valid package with the wrong signature.
        assertEquals("checksum_invalid", stage("p1", patchPackage("p1", tamper = true)).code)
        val foreign = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private
        assertEquals("signature_invalid", stage("p1", patchPackage("p1", foreign)).code)
        assertEquals(null, status()["pendingPatchId"])
    }

    @Test
    fun cancelStopsARunningStage() {
        // 64 KiB of padding at 50 ms per 1 KiB chunk takes over 3 s, so the cancel, sent after the
        // first event, arrives mid-download.
        val body = patchPackage("p1") + ByteArray(64 * 1024)
        val reply = engine.send("flutter_hot_update", "stage",
            mapOf("patchId" to "p1", "packageUrl" to server.serve("/slow", body, pause = 50)))
        engine.runUntil { events.isNotEmpty() }
        assertEquals(null, call("cancel").code)
        engine.runUntil { reply.done }
        assertEquals("cancelled", reply.code)
    }

    @Test
    fun restartRelaunchesOnceAConfirmedStartHasAStagedPatch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).get()
        // The checks run in order: no activity, then nothing staged, then success, then busy for a
        // second restart.
        assertEquals("restart_unavailable", call("restart").code)
        plugin.onAttachedToActivity(ActivityPluginBinding { activity })
        assertEquals("restart_not_ready", call("restart").code)
        stage("p1")
        assertEquals(null, call("restart").code)
        assertEquals("busy", call("restart").code)

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(HotUpdateRestartActivity::class.java.name, intent.component?.className)
        val main = intent.getIntExtra("hot_update_main_pid", -1)
        // A different pid for the restart process lets the two kills be told apart.
        ShadowProcess.setPid(main + 1) // the restart activity's own process
        val restart = Robolectric.buildActivity(HotUpdateRestartActivity::class.java, intent).create().get()
        // Both the main process and the restart process must have been killed, and the launcher
        // started.
        assertTrue(ShadowProcess.wasKilled(main) && ShadowProcess.wasKilled(main + 1))
        assertEquals(MainActivity::class.java.name, shadowOf(restart).nextStartedActivity.component?.className)
        assertTrue(restart.isFinishing)
    }

    @Test
    fun unknownMethodIsNotImplementedAndDetachDropsTheChannel() {
        assertEquals("notImplemented", call("reboot").code)
        plugin.onDetachedFromEngine(engine.binding)
        // Detach must leave no handler at all, for the method channel or the event channel.
        assertEquals(emptySet<String>(), engine.messenger.handlers.keys)
    }
}
