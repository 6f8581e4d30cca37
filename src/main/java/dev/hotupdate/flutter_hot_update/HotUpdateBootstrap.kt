/*
 * Replaces a Flutter app's compiled Dart library and assets on Android with signed patches stored
 * under the app's files directory. `initialize` loads a bundled JSON config and the persisted
 * state, decides which stored patch runs (rolling back unconfirmed or unverifiable ones), and
 * installs a custom FlutterLoader pointing the engine at that patch's libapp.so and asset prefix.
 * `stage` downloads a ZIP into a staging directory, checks its structure, RSA signature and
 * per-file SHA-256, extracts libapp.so, renames the directory into place and records it as pending
 * for the next start. `confirm` marks the running patch healthy so the next start keeps it. State
 * is changed under one lock and written atomically, and `initialize` must run first on the main
 * thread.
 */
package dev.hotupdate.flutter_hot_update

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Looper
import android.os.Process
import android.util.AtomicFile
import android.util.Base64
import android.util.Log
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.embedding.engine.loader.FlutterLoader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipException
import java.util.zip.ZipFile
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONObject

object HotUpdateBootstrap {
  private const val TAG = "HotUpdate"
  private const val ROOT = "flutter_hot_update_v1"
  private const val ASSET_IDENTITY_FILE = ".hot_update_identity.json"
  /**
   * Guards `state` and its on-disk copy across `initialize`, `stage`, `confirm` and `status`.
   */
  private val lock = Any()
  /**
   * Set by `cancel`, reset at the start of each `stage`; polled by the download loop and, while a
   * stage is running, by `digest`.
   */
  private val cancelled = AtomicBoolean(false)
  /**
   * Admits one `stage` at a time: taken by compareAndSet and released in that call's finally
   * block.
   */
  private val downloadBusy = AtomicBoolean(false)

  /**
   * Current HTTP connection, kept so `cancel` on another thread can disconnect it; volatile so
   * that thread sees the latest value.
   */
  @Volatile private var connection: HttpURLConnection? = null

  private lateinit var context: Context
  private lateinit var config: JSONObject
  /**
   * Persisted keys: baseBuild, active, previous, pending, trial, failed, healthy and lastRollback.
   */
  private lateinit var state: JSONObject
  private var assets: PatchAssets? = null
  /**
   * Patch ID loaded in this process, fixed at startup; empty means the APK's own code is running.
   */
  private var running = ""
  /**
   * True when the APK is not debuggable; patch selection and staging only happen in that case.
   */
  private var release = false
  private var ready = false

  /**
   * Recreates the directory on every access; each patch lives in `<id>/` holding package.zip and
   * libapp.so.
   */
  private val root get() = File(context.filesDir, ROOT).also(File::mkdirs)
  /**
   * AtomicFile writes a new copy and swaps it in, so a crash mid-write leaves the previous state
   * readable.
   */
  private val stateFile get() = AtomicFile(File(root, "state.json"))

  /**
   * Every failure surfaces as an UpdateException whose code string is what callers receive.
   */
  private fun abort(code: String, message: String): Nothing = throw UpdateException(code, message)
  private fun ensureInit() {
    if (!ready) abort("not_initialized", "Call HotUpdateBootstrap.initialize in Application first")
  }
  /**
   * Copies a JSON string array from state into a set; a missing key yields an empty set and
   * duplicates collapse. Changes only persist if the caller writes the set back.
   */
  private fun patchList(name: String): MutableSet<String> = mutableSetOf<String>().also { result ->
    state.optJSONArray(name)?.let { array -> repeat(array.length()) { result += array.getString(it) } }
  }

  /**
   * Callers hold `lock`; on any write error the partial file is discarded and the exception
   * rethrown.
   */
  private fun persist() {
    val file = stateFile
    val stream = file.startWrite()
    try {
      stream.write(state.toString().toByteArray())
      file.finishWrite(stream)
    } catch (exception: Exception) {
      file.failWrite(stream)
      throw exception
    }
  }

  /**
   * Returns the first device ABI matching the process bitness; a 64-bit process on a device
   * listing arm64-v8a, armeabi-v7a yields arm64-v8a. Manifests must name this ABI.
   */
  private fun processAbi(): String {
    val abis = if (Process.is64Bit()) setOf("arm64-v8a", "x86_64") else setOf("armeabi-v7a", "x86")
    return Build.SUPPORTED_ABIS.firstOrNull(abis::contains) ?: abort("unsupported_abi", "Unsupported process ABI")
  }

  @JvmStatic
  fun initialize(ctx: Context, assetName: String = "hot_update_config.json") {
    check(Looper.myLooper() == Looper.getMainLooper()) { "Initialize on the main thread" }
    check(!ready) { "Hot update already initialized" }
    context = ctx.applicationContext
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // Below Android P the process name is not checked.
      check(Application.getProcessName() == context.packageName) { "Only the main application process is supported" }
    }
    config = context.assets.open(assetName).bufferedReader(Charsets.UTF_8).use { JSONObject(it.readText()) }
    // The config must declare schemaVersion 2 and a baseBuild of 1–100 letters, digits, `_` or
    // `-`.
    check(config.getInt("schemaVersion") == 2)
    check(config.getString("baseBuild").matches(Regex("[A-Za-z0-9_-]{1,100}")))

    release = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0
    synchronized(lock) {
      state = try {
        JSONObject(String(stateFile.readFully()))
      } catch (_: Exception) {
        JSONObject()
      }
      // State saved by a different base build is dropped wholesale, so patches built for another
      // APK are never selected.
      if (state.optString("baseBuild") != config.getString("baseBuild")) {
        state = JSONObject().put("baseBuild", config.getString("baseBuild"))
        persist()
      }
      // Marked ready before the debug-build return, so `status` and `confirm` work there with
      // `running` empty.
      ready = true

      if (!release) return
      // Below Android 11 nothing is selected and `cleanup`, keeping no names, deletes every
      // directory under the root.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        state.put("active", "").put("previous", "").put("pending", "").put("trial", false)
        persist()
        cleanup()
        return
      }
      val failed = patchList("failed")
      var active = state.optString("active")
      var previous = state.optString("previous")
      // A trial flag still set at startup means the last launch of `active` was never confirmed:
      // it is marked failed and `previous` takes over. With active B, previous A: failed gains B,
      // active becomes A, previous becomes empty, so rollback goes back one step only.
      if (state.optBoolean("trial")) {
        if (active.isNotEmpty()) failed += active
        active = previous
        previous = ""
        state.put("lastRollback", "startup_unconfirmed")
        Log.i(TAG, "ROLLBACK to ${active.ifEmpty { "APK" }}")
      }
      val pending = state.optString("pending")
      // A pending patch is promoted unless it has failed, and the old active becomes the fallback.
      if (pending.isNotEmpty() && pending !in failed) {
        previous = active
        active = pending
      }
      // The selected package and its extracted library are fully re-verified on every start; on
      // failure the previous patch is tried, and otherwise the APK code runs.
      if (active.isNotEmpty()) {
        try {
          verifyStored(active)
        } catch (_: Exception) {
          failed += active
          val fallback = previous
          previous = ""
          active = if (fallback.isNotEmpty() && fallback !in failed) {
            try {
              verifyStored(fallback)
              fallback
            } catch (_: Exception) {
              ""
            }
          } else {
            ""
          }
          state.put("lastRollback", "verification_failed")
        }
      }
      running = active
      state.put("active", active).put("previous", previous).put("pending", "").put("failed", JSONArray(failed.toList()))
      // Any non-empty active not yet recorded healthy starts in trial; unless `confirm` clears it
      // before the next start, that start rolls it back.
      state.put("trial", active.isNotEmpty() && active !in patchList("healthy"))
      persist()
      // Cleanup runs after the new state is saved, so the state on disk names only directories
      // that still exist.
      cleanup()
      if (state.optBoolean("trial")) Log.i(TAG, "TRIAL $active")
      val executor = Executors.newCachedThreadPool()
      // Null when the APK's own assets are used; otherwise built from the patch's package.zip and
      // the prefix `parseManifest` requires.
      val activeAssets = active.takeIf(String::isNotEmpty)?.let {
        PatchAssets(context, File(root, "$it/package.zip"), "hot_update/$it/flutter_assets")
      }
      assets = activeAssets
      val factory = PatchFlutterJNI.Factory(activeAssets?.assetManager)
      val loader = object : FlutterLoader(factory.provideFlutterJNI(), executor) {
        // The bundle path is replaced by the patch's asset prefix only when a patch is active.
        override fun findAppBundlePath(): String = activeAssets?.prefix ?: super.findAppBundlePath()
      }
      // The injector must be installed before `startInitialization` so the engine picks up this
      // loader and factory.
      FlutterInjector.setInstance(
        FlutterInjector.Builder()
          .setFlutterLoader(loader)
          .setFlutterJNIFactory(factory)
          .setExecutorService(executor)
          .build(),
      )
      loader.startInitialization(context)
      // Points the engine at the extracted patch library; null leaves the default library in
      // place.
      val aotArguments = active.takeIf(String::isNotEmpty)?.let {
        arrayOf("--aot-shared-library-name=${File(root, "$it/libapp.so").absolutePath}")
      }
      loader.ensureInitializationComplete(context, aotArguments)
    }
  }

  /**
   * The RSA signature over the raw manifest bytes is checked with the key chosen by `keyId` from
   * the config's publicKeys before any other field is relied on; compatibility, ID, payload paths
   * and sizes are then validated.
   */
  private fun parseManifest(bytes: ByteArray, signature: ByteArray): JSONObject {
    val manifest = try {
      JSONObject(String(bytes))
    } catch (_: Exception) {
      abort("manifest_invalid", "Invalid manifest")
    }
    // An unknown keyId yields an empty string and is rejected on the next line.
    val key = config.getJSONObject("publicKeys").optString(manifest.optString("keyId"))
    if (key.isEmpty()) abort("signature_invalid", "Unknown signing key")
    val verified = try {
      Signature.getInstance("SHA256withRSA").apply {
        initVerify(KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT))))
        update(bytes)
      }.verify(signature)
    } catch (_: Exception) {
      false
    }
    if (!verified) abort("signature_invalid", "Signature mismatch")
    if (manifest.optInt("schemaVersion") != 2) abort("manifest_invalid", "Unsupported manifest schema")
    // The patch must target exactly this base build and these engine and framework revisions.
    if (manifest.optString("baseBuild") != config.getString("baseBuild") ||
      manifest.optString("engineRevision") != config.getString("engineRevision") ||
      manifest.optString("frameworkRevision") != config.getString("frameworkRevision")) {
      abort("incompatible", "Base build mismatch")
    }
    if (manifest.optString("abi") != processAbi()) abort("incompatible", "ABI mismatch")
    if (!manifest.optString("id").matches(Regex("[A-Za-z0-9_-]{1,80}"))) {
      abort("manifest_invalid", "Invalid patch ID")
    }
    // The asset prefix is bound to the patch ID.
    val expectedAssetsPrefix = "hot_update/${manifest.getString("id")}/flutter_assets"
    if (manifest.optString("assetsPrefix") != expectedAssetsPrefix) {
      abort("manifest_invalid", "Invalid assets prefix")
    }
    val files = manifest.optJSONObject("files") ?: abort("manifest_invalid", "Missing files")
    if (files.length() > config.optInt("maxFiles", 10_000)) abort("too_large", "Too many files")
    var unpacked = 0L
    files.keys().forEach { path ->
      val bytes = path.toByteArray()
      // Paths must be at most 512 UTF-8 bytes, contain no backslash or NUL, and have no empty, `.`
      // or `..` segment, so `a//b` and `../x` both fail.
      val safe = bytes.size <= 512 && !path.contains('\\') && !path.contains('\u0000') &&
        path.split('/').all { it.isNotEmpty() && it != "." && it != ".." }
      // Only libapp.so or files under `assets/<prefix>/` may appear.
      if (!safe || (path != "libapp.so" && !path.startsWith("assets/$expectedAssetsPrefix/"))) {
        abort("manifest_invalid", "Unsafe payload path")
      }
      val item = files.getJSONObject(path)
      val size = item.optLong("size", -1)
      val limit = config.optLong("maxUnpackedBytes", 512L * 1024 * 1024)
      // Comparing `unpacked > limit - size` avoids overflowing the sum. With a 512 MiB limit and
      // 500 MiB already counted, a 20 MiB file fails because 500 > 492.
      if (size < 0 || size > limit || unpacked > limit - size) {
        abort("too_large", "Unpacked size exceeds limit")
      }
      unpacked += size
      if (!item.optString("sha256").matches(Regex("[a-f0-9]{64}"))) {
        abort("manifest_invalid", "Invalid digest")
      }
    }
    // A patch must carry a non-empty library, AssetManifest.bin and the identity file.
    if (!files.has("libapp.so") || files.getJSONObject("libapp.so").getLong("size") <= 0 ||
      !files.has("assets/$expectedAssetsPrefix/AssetManifest.bin") ||
      !files.has("assets/$expectedAssetsPrefix/$ASSET_IDENTITY_FILE")
    ) {
      abort("manifest_invalid", "Incomplete code and assets snapshot")
    }
    return manifest
  }

  // Returns the lowercase hex SHA-256 of the stream, which must be exactly `size` bytes long.
  private fun digest(stream: InputStream, size: Long): String {
    val digest = MessageDigest.getInstance("SHA-256")
    var total = 0L
    stream.use {
      val buffer = ByteArray(65_536)
      while (true) {
        // Cancellation is honoured only while a stage is running, so a flag left set after a stage
        // ends does not fail verification elsewhere.
        if (cancelled.get() && downloadBusy.get()) abort("cancelled", "Verification cancelled")
        val read = it.read(buffer)
        if (read < 0) break
        total += read
        // Reading stops as soon as the stream passes the signed size.
        if (total > size) abort("checksum_invalid", "File exceeds signed size")
        digest.update(buffer, 0, read)
      }
    }
    if (total != size) abort("checksum_invalid", "File size mismatch")
    // Each byte is formatted as two lowercase hex digits.
    return digest.digest().joinToString("") { "%02x".format(it) }
  }

  private fun verifyLibrary(manifest: JSONObject, library: File) {
    val item = manifest.getJSONObject("files").getJSONObject("libapp.so")
    if (digest(library.inputStream(), item.getLong("size")) != item.getString("sha256")) {
      abort("checksum_invalid", "Library digest mismatch")
    }
  }

  /**
   * Inspects the raw ZIP tail before ZipFile opens it. The end-of-central-directory record is 22
   * bytes plus a comment of at most 65535 bytes; fields are little-endian.
   */
  private fun rejectUnsafeZip(file: File) {
    RandomAccessFile(file, "r").use {
      val fileSize = it.length()
      if (fileSize < 22) abort("manifest_invalid", "Truncated ZIP")
      // A 100-byte file gives a 100-byte tail at offset 0; a 1 MB file gives a 65557-byte tail.
      val tailSize = minOf(fileSize, 22L + 0xFFFF).toInt()
      val tailOffset = fileSize - tailSize
      val tail = ByteArray(tailSize)
      it.seek(tailOffset)
      it.readFully(tail)
      fun u16(offset: Int) = (tail[offset].toInt() and 0xFF) or ((tail[offset + 1].toInt() and 0xFF) shl 8)
      fun u32(offset: Int) = (u16(offset).toLong() and 0xFFFF) or ((u16(offset + 2).toLong() and 0xFFFF) shl 16)

      // End of central directory record whose comment reaches exactly to the end of the file.
      val eocd = (tailSize - 22 downTo 0).firstOrNull { offset ->
        u32(offset) == 0x06054B50L && offset + 22 + u16(offset + 20) == tailSize
      } ?: abort("manifest_invalid", "Missing ZIP directory")

      val locatorOffset = tailOffset + eocd
      // A ZIP64 locator would sit in the 20 bytes just before the record; `readInt` is big-endian,
      // hence the byte reversal.
      if (locatorOffset >= 20) {
        it.seek(locatorOffset - 20)
        if (Integer.reverseBytes(it.readInt()) == 0x07064B50) abort("manifest_invalid", "ZIP64 archives are unsupported")
      }

      val entryCount = u16(eocd + 10)
      val maximumEntries = config.optInt("maxFiles", 10_000) + 2
      // Disk numbers must be zero, the on-disk entry count must equal the total, and 0xFFFF marks
      // ZIP64.
      if (u16(eocd + 4) != 0 || u16(eocd + 6) != 0 ||
        u16(eocd + 8) != entryCount || entryCount == 0xFFFF
      ) {
        abort("manifest_invalid", "Split/ZIP64 archives are unsupported")
      }
      // Entries are capped at maxFiles plus manifest.json and manifest.sig; directory size allows
      // 558 bytes per entry, a 46-byte fixed header plus a 512-byte name.
      if (entryCount > maximumEntries || u32(eocd + 12) > maximumEntries.toLong() * 558L) {
        abort("too_large", "ZIP directory exceeds limit")
      }
      val directoryOffset = u32(eocd + 16)
      // The central directory must end exactly where the record begins, leaving no bytes between
      // them.
      if (u32(eocd + 12) + directoryOffset != locatorOffset) abort("manifest_invalid", "Invalid ZIP directory bounds")
    }
  }

  /**
   * Runs the size cap, raw ZIP checks, member listing, manifest signature, inventory match,
   * per-file digests and resource identity, in that order, and returns the verified manifest.
   */
  private fun verifyPackage(packageFile: File, expectedId: String): JSONObject {
    if (packageFile.length() > config.optLong("maxPackageBytes", 256L * 1024 * 1024)) {
      abort("too_large", "Package exceeds limit")
    }
    rejectUnsafeZip(packageFile)
    val archive = try {
      ZipFile(packageFile)
    } catch (_: ZipException) {
      abort("manifest_invalid", "Invalid ZIP archive")
    }
    return archive.use {
      val zipEntries = LinkedHashSet<String>()
      // Member names must be unique and not directories so the inventory comparison below is
      // exact.
      it.entries().asSequence().forEach { entry ->
        if (entry.isDirectory || !zipEntries.add(entry.name)) {
          abort("manifest_invalid", "Duplicate or directory ZIP member")
        }
        if (zipEntries.size > config.optInt("maxFiles", 10_000) + 2) {
          abort("too_large", "Too many ZIP members")
        }
      }
      // Reads a member into memory, enforcing `max` on both the declared size and the bytes
      // actually read.
      fun small(name: String, max: Int): ByteArray {
        val entry = it.getEntry(name) ?: abort("manifest_invalid", "Missing $name")
        if (entry.size < 0 || entry.size > max) abort("too_large", "Oversized $name")
        return it.getInputStream(entry).use { stream ->
          val output = ByteArrayOutputStream()
          val buffer = ByteArray(8192)
          while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            if (output.size() + read > max) abort("too_large", "Oversized $name")
            output.write(buffer, 0, read)
          }
          output.toByteArray()
        }
      }
      val manifest = parseManifest(small("manifest.json", 2 * 1024 * 1024), small("manifest.sig", 8192))
      if (manifest.getString("id") != expectedId) abort("incompatible", "Requested patch ID mismatch")
      val files = manifest.getJSONObject("files")
      // The ZIP must hold exactly the signed files plus the two manifest members, with nothing
      // extra or missing.
      val expected = files.keys().asSequence().toSet() + setOf("manifest.json", "manifest.sig")
      if (zipEntries != expected) abort("manifest_invalid", "ZIP inventory differs from signed manifest")
      files.keys().forEach { path ->
        val entry = it.getEntry(path)
        val item = files.getJSONObject(path)
        // Both the declared entry size and the streamed digest must match the manifest.
        if (entry.size != item.getLong("size") ||
          digest(it.getInputStream(entry), item.getLong("size")) != item.getString("sha256")
        ) {
          abort("checksum_invalid", "Payload digest mismatch")
        }
      }
      val resourceIdentity = JSONObject(
        String(small("assets/${manifest.getString("assetsPrefix")}/$ASSET_IDENTITY_FILE", 1024)),
      )
      // The bundled identity file must name the requested patch.
      if (resourceIdentity.optString("patchId") != expectedId) {
        abort("identity_mismatch", "Resource identity mismatch")
      }
      manifest
    }
  }

  /**
   * The ID check keeps the ID a single safe path segment before it is joined to the root; both the
   * package and the extracted library are re-verified.
   */
  private fun verifyStored(id: String): JSONObject {
    if (!id.matches(Regex("[A-Za-z0-9_-]{1,80}"))) abort("manifest_invalid", "Invalid stored patch ID")
    val directory = File(root, id)
    val manifest = verifyPackage(File(directory, "package.zip"), id)
    verifyLibrary(manifest, File(directory, "libapp.so"))
    return manifest
  }

  /**
   * Plain HTTP is allowed only when the config permits it and the host is loopback; every redirect
   * hop is rechecked here.
   */
  private fun validateUrl(url: URL) {
    val allowLocal = config.optBoolean("allowLocalhostHttp") &&
      url.host in setOf("127.0.0.1", "localhost", "::1")
    if (url.protocol != "https" && !(url.protocol == "http" && allowLocal)) {
      abort("insecure_url", "HTTPS is required")
    }
    if (url.userInfo != null) abort("invalid_request", "URL credentials are not supported")
  }

  private fun download(
    address: String,
    destination: File,
    maximum: Long,
    headers: Map<String, String>,
    progress: (Long) -> Unit,
  ) {
    val initial = URL(address)
    var location = initial
    // Up to six requests: redirects are followed by hand so each target is validated.
    repeat(6) {
      if (cancelled.get()) abort("cancelled", "Download cancelled")
      validateUrl(location)
      val http = (location.openConnection() as HttpURLConnection).also { connection = it }
      http.connectTimeout = 15_000
      http.readTimeout = 30_000
      http.instanceFollowRedirects = false
      // Caller headers go only to the same scheme, host and port as the first URL, never to a
      // redirected origin.
      if (location.protocol == initial.protocol && location.host == initial.host && location.port == initial.port) {
        headers.forEach { (name, value) -> http.setRequestProperty(name, value) }
      }
      // Identity encoding keeps counted bytes equal to file bytes, so the size limits apply to
      // what is stored.
      http.setRequestProperty("Accept-Encoding", "identity")
      try {
        val status = http.responseCode
        when {
          status in setOf(301, 302, 303, 307, 308) ->
            location = URL(location, http.getHeaderField("Location") ?: abort("http_error", "Redirect without location"))
          status != 200 -> abort("http_error", "HTTP $status")
          else -> {
            // A missing Content-Length gives -1, leaving only the streaming limit.
            val length = http.getHeaderField("Content-Length")?.toLongOrNull() ?: -1L
            if (length > maximum) abort("too_large", "Download exceeds size limit")
            http.inputStream.use { input ->
              destination.outputStream().use { output ->
                val buffer = ByteArray(65_536)
                var downloaded = 0L
                while (true) {
                  if (cancelled.get()) abort("cancelled", "Download cancelled")
                  val read = input.read(buffer)
                  if (read < 0) break
                  downloaded += read
                  if (downloaded > maximum) abort("too_large", "Download exceeds size limit")
                  output.write(buffer, 0, read)
                  progress(downloaded)
                }
                // Synced to disk before verification reads the file.
                output.fd.sync()
              }
            }
            return
          }
        }
      } finally {
        // Each hop's connection is closed and cleared whether it redirected, failed or finished.
        http.disconnect()
        connection = null
      }
    }
    abort("http_error", "Too many redirects")
  }

  /**
   * Callable from another thread; disconnecting interrupts a blocked read, and `stage` reports the
   * resulting error as cancelled.
   */
  fun cancel() {
    cancelled.set(true)
    connection?.disconnect()
  }

  fun stage(request: Map<String, Any?>, emit: (Map<String, Any?>) -> Unit): Map<String, Any?> {
    ensureInit()
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      abort("unsupported_android", "Code and assets updates require Android 11 or newer")
    }
    if (!release) abort("release_only", "AOT hot update requires a release build")
    // A second concurrent stage fails at once instead of waiting.
    if (!downloadBusy.compareAndSet(false, true)) abort("busy", "Another download is in progress")
    cancelled.set(false)
    val id = request["patchId"] as? String ?: ""
    val staging = File(root, ".staging-${UUID.randomUUID()}")
    return try {
      if (!id.matches(Regex("[A-Za-z0-9_-]{1,80}"))) abort("invalid_request", "Invalid patch ID")
      synchronized(lock) {
        val failed = patchList("failed")
        if (id in failed) abort("patch_failed", "Patch previously failed startup")
        // No new patch may be staged while the running patch is still unconfirmed.
        if (state.optBoolean("trial")) abort("startup_unconfirmed", "Confirm startup before downloading another patch")
        // Staging the running patch again returns "current" without downloading; the finally block
        // still runs.
        if (id == running) return mapOf("patchId" to id, "phase" to "current")
      }
      @Suppress("UNCHECKED_CAST")
      val headers = request["headers"] as? Map<String, String> ?: emptyMap()
      staging.mkdirs()
      val zip = File(staging, "package.zip")
      var lastEvent = 0L
      emit(mapOf("patchId" to id, "phase" to "downloading", "received" to 0L, "total" to 0L))
      download(
        request["packageUrl"] as? String ?: abort("invalid_request", "Missing packageUrl"),
        zip,
        config.optLong("maxPackageBytes", 256L * 1024 * 1024),
        headers,
      ) { received ->
        if (root.usableSpace < 8 * 1024 * 1024) abort("no_space", "Insufficient storage")
        // Progress events are throttled to one per 100 ms.
        val now = System.currentTimeMillis()
        if (now - lastEvent >= 100) {
          emit(mapOf("patchId" to id, "phase" to "downloading", "received" to received, "total" to 0L))
          lastEvent = now
        }
      }
      emit(mapOf("patchId" to id, "phase" to "verifying", "received" to zip.length(), "total" to zip.length()))
      val manifest = verifyPackage(zip, id)
      val final = File(root, id)
      // An existing directory for this ID must verify and be byte-identical to the download,
      // otherwise the ID is treated as reused; an identical copy is just marked pending again.
      if (final.exists()) {
        verifyStored(id)
        val finalZip = File(final, "package.zip")
        if (finalZip.length() != zip.length() ||
          digest(finalZip.inputStream(), finalZip.length()) != digest(zip.inputStream(), zip.length())
        ) {
          abort("id_conflict", "Patch ID cannot be reused")
        }
      } else {
        val expectedLibrary = manifest.getJSONObject("files")
          .getJSONObject("libapp.so").getLong("size")
        // Needs room for the extracted library plus an 8 MiB margin.
        if (root.usableSpace < expectedLibrary + 8 * 1024 * 1024) {
          abort("no_space", "Insufficient storage")
        }
        ZipFile(zip).use { archive ->
          archive.getInputStream(archive.getEntry("libapp.so")).use { input ->
            File(staging, "libapp.so").outputStream().use { output ->
              input.copyTo(output)
              output.fd.sync()
            }
          }
        }
        verifyLibrary(manifest, File(staging, "libapp.so"))
        if (cancelled.get()) abort("cancelled", "Download cancelled")
        // The rename makes the patch directory appear complete in one step.
        if (!staging.renameTo(final)) abort("storage_error", "Could not commit patch files")
      }
      synchronized(lock) {
        // A newer stage replaces any earlier pending ID, and `cleanup` then deletes the replaced
        // directory.
        state.put("pending", id)
        persist()
        cleanup()
      }
      emit(mapOf("patchId" to id, "phase" to "ready", "received" to 0L, "total" to 0L))
      Log.i(TAG, "STAGED $id")
      mapOf("patchId" to id, "phase" to "ready")
    } catch (error: UpdateException) {
      // After a cancel, any failure is reported as cancelled.
      if (cancelled.get()) abort("cancelled", "Download cancelled")
      throw error
    } catch (_: Exception) {
      if (cancelled.get()) abort("cancelled", "Download cancelled")
      // Other exceptions are collapsed into one generic code.
      abort("download_failed", "Download or storage operation failed")
    } finally {
      // After a successful rename the staging path no longer exists; otherwise partial files are
      // removed here.
      staging.deleteRecursively()
      connection = null
      downloadBusy.set(false)
    }
  }

  /**
   * Deletes every directory under the root not named by active, previous or pending, including
   * leftover staging directories. Callers hold `lock`.
   */
  private fun cleanup() {
    val active = state.optString("active")
    val previous = state.optString("previous")
    val pending = state.optString("pending")
    val keep = setOf(active, previous, pending)
    root.listFiles()
      ?.filter { it.isDirectory && it.name !in keep }
      ?.forEach(File::deleteRecursively)
  }

  /**
   * In release builds the compiled and resource IDs reported by the loaded code must both equal
   * `running` (empty for the APK). On success the patch is added to healthy and trial is cleared,
   * so the next start keeps it.
   */
  fun confirm(compiledPatchId: String, resourcePatchId: String): Map<String, Any?> = synchronized(lock) {
    ensureInit()
    if (release) {
      if (compiledPatchId != running || resourcePatchId != running) {
        abort("identity_mismatch", "Loaded Dart patch differs from selected patch; restart to roll back")
      }
      val healthy = patchList("healthy")
      // The APK itself is never recorded in the healthy list.
      if (running.isNotEmpty()) healthy += running
      state.put("healthy", JSONArray(healthy.toList())).put("trial", false)
      persist()
    }
    Log.i(TAG, "HEALTHY ${running.ifEmpty { "APK" }}")
    status()
  }

  /**
   * Returns a snapshot under the lock; empty IDs are reported as null.
   */
  fun status(): Map<String, Any?> = synchronized(lock) {
    ensureInit()
    mapOf(
      "runningPatchId" to running.ifEmpty { null },
      "pendingPatchId" to state.optString("pending").ifEmpty { null },
      "failedPatchIds" to patchList("failed").toList(),
      "baseBuild" to config.getString("baseBuild"),
      "abi" to processAbi(),
      "releaseMode" to release,
      "startupConfirmed" to !state.optBoolean("trial"),
      "lastRollback" to state.optString("lastRollback").ifEmpty { null },
    )
  }
}
