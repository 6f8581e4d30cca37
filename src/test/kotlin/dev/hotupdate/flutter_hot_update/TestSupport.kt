package dev.hotupdate.flutter_hot_update

import com.sun.net.httpserver.HttpServer
import dev.hotupdate.example.DeviceApp
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.robolectric.util.ReflectionHelpers

/** The example app on the device, in a new process each time: Robolectric keeps objects between tests. */
class TestApp : DeviceApp() {
    /**
     * Resetting first lets ExampleApp's initialize run from scratch, even though static state
     * carries over between tests.
     */
    override fun onCreate() {
        newProcess()
        super.onCreate()
    }
}

/** Forgets what initialize set up, as a new process of the app does. */
fun newProcess() = ReflectionHelpers.setStaticField(HotUpdateBootstrap::class.java, "ready", false)

/** A loopback HTTP server; each path answers with its body, sent in 1 KiB chunks `pause` ms apart. */
class LoopbackServer : AutoCloseable {
    // Port 0 lets the system pick a free port, which serve reads back into its URLs.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    // Counts requests on every path together.
    val requests = AtomicInteger()

    init {
        // A cached pool serves requests in parallel, so a paused response does not hold up others.
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    fun serve(path: String, body: ByteArray, type: String = "application/octet-stream", status: Int = 200, pause: Long = 0): String {
        server.createContext(path) { exchange ->
            requests.incrementAndGet()
            exchange.responseHeaders.add("Content-Type", type)
            // The declared length is the full body, whatever the status, so a 404 still carries
            // the bytes.
            exchange.sendResponseHeaders(status, body.size.toLong())
            // An IOException, such as the client closing mid-body after a cancel, ends the send
            // quietly.
            try {
                // 20,000 bytes go out as 19 chunks of 1,024 and one of 544, each followed by the
                // pause.
                body.toList().chunked(1024).forEach {
                    exchange.responseBody.write(it.toByteArray())
                    exchange.responseBody.flush()
                    Thread.sleep(pause)
                }
            } catch (_: IOException) {
            }
            exchange.close()
        }
        // The URL carries the port that was actually bound.
        return "http://127.0.0.1:${server.address.port}$path"
    }

    override fun close() = server.stop(0)
}

/**
 * Read relative to the working directory. The PEM armor lines and whitespace are stripped, and the
 * Base64 body is read as a PKCS#8 RSA key.
 */
val exampleKey: PrivateKey = File("example/example-signing-key.pem").readText()
    .replace(Regex("-----[A-Z ]+-----|\\s"), "")
    .let { KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(it))) }

/** A patch package as the release tooling makes it, signed with `key`; `tamper` alters the library. */
fun patchPackage(id: String, key: PrivateKey = exampleKey, tamper: Boolean = false): ByteArray {
    // Matches assetsPrefix and the bundle path hot_update/<id>/flutter_assets that HotUpdateTest
    // expects.
    val prefix = "assets/hot_update/$id/flutter_assets"
    // linkedMapOf keeps the entries in this order in the ZIP.
    val payload = linkedMapOf(
        "libapp.so" to "code of $id".toByteArray(),
        "$prefix/AssetManifest.bin" to byteArrayOf(1, 2, 3),
        "$prefix/.hot_update_identity.json" to """{"patchId":"$id"}""".toByteArray(),
    )
    val files = JSONObject()
    payload.forEach { (path, bytes) ->
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        files.put(path, JSONObject().put("size", bytes.size).put("sha256", digest))
    }
    // These exact bytes are signed and stored as manifest.json, so a single changed byte breaks
    // the signature.
    val manifest = JSONObject().put("schemaVersion", 2).put("id", id).put("keyId", "example")
        .put("baseBuild", "example-1").put("engineRevision", "engine-1").put("frameworkRevision", "framework-1")
        .put("abi", "arm64-v8a").put("assetsPrefix", "hot_update/$id/flutter_assets").put("files", files)
        .toString().toByteArray()
    val signature = Signature.getInstance("SHA256withRSA").run {
        initSign(key)
        update(manifest)
        sign()
    }
    // Applied after hashing and signing, so the manifest and signature stay valid while libapp.so
    // no longer matches its SHA-256.
    if (tamper) payload["libapp.so"] = "CODE OF $id".toByteArray()
    val zip = ByteArrayOutputStream()
    ZipOutputStream(zip).use { out ->
        (mapOf("manifest.json" to manifest, "manifest.sig" to signature) + payload).forEach { (name, bytes) ->
            out.putNextEntry(ZipEntry(name))
            out.write(bytes)
        }
    }
    return zip.toByteArray()
}
