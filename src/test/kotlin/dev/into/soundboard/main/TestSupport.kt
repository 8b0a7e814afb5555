package dev.into.soundboard.main

import android.os.Looper
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.robolectric.Shadows.shadowOf
import java.io.File
import javax.net.ssl.HttpsURLConnection

/** Runs what was posted to the main looper. */
fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Empties the database stand-in and sets the fetched remote-config values (activated at once). */
fun resetBackend(remoteConfig: Map<String, String> = emptyMap()) {
    FirebaseDatabase.reset()
    val file = File.createTempFile("remote-config", ".json").apply { deleteOnExit() }
    // Values are not escaped, so keys and values must not contain quotes or backslashes. mapOf("a"
    // to "b") gives {"a":"b"} and an empty map gives {}.
    file.writeText(remoteConfig.entries.joinToString(",", "{", "}") { "\"${it.key}\":\"${it.value}\"" })
    System.setProperty("firebase.remoteconfig", file.path)
    FirebaseRemoteConfig.getInstance().fetchAndActivate()
    // Runs the fetch's posted completion before the caller goes on.
    idleMain()
}

/**
 * A local HTTPS server that the test JVM trusts, serving [files] by path (e.g.
 * "/randommemes/a.mp3"); main_server points at it through the remote-config setting.
 */
class ClipServer(private val files: Map<String, Pair<String, ByteArray>>) {
    val server = MockWebServer()

    init {
        // The root may sign only leaf certificates (zero intermediates); the localhost one is
        // signed by it.
        val root = HeldCertificate.Builder().certificateAuthority(0).build()
        val cert = HeldCertificate.Builder().signedBy(root).addSubjectAlternativeName("localhost").build()
        // false serves HTTPS directly rather than as a tunnel proxy.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        // Process-wide: from here on, every HttpsURLConnection in this JVM trusts only this root,
        // even after shutdown.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(root.certificate).build().sslSocketFactory())
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                files[request.requestUrl!!.encodedPath]?.let { (type, bytes) ->
                    MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))
                } ?: MockResponse().setResponseCode(404)
        }
        server.start()
    }

    /**
     * No scheme, e.g. "localhost:54321". The remote-config value is used as a bare host.
     */
    val host: String get() = "localhost:${server.port}"

    fun shutdown() = server.shutdown()
}
