/*
 * Checks the TLS setup ServerTrust installs for socket.io. One OkHttpClient with its own socket
 * factory goes into the Manager's static call and WebSocket factories, and a second install leaves
 * it in place. The second test builds a PKCS12 trust store holding a test CA and points the JVM
 * trust store properties at it. It then clears the installed flag so install runs again. An
 * expired leaf from that CA is refused until TimeAuthority holds a server sample far from the
 * device clock. Every global value it touches is saved first and put back in finally.
 */
package com.eltavo.player.net

import com.eltavo.player.data.TimeAuthority
import com.eltavo.player.testing.reset
import io.socket.client.Manager
import java.io.File
import java.security.KeyStore
import javax.net.ssl.SSLSocketFactory
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServerTrustTest {
    /**
     * Reads a private static field of the socket.io Manager by reflection, hence get(null).
     */
    private fun default(name: String): Any? =
        Manager::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null)

    @Test
    fun installSetsOneClientForSocketIoPollingAndWebSockets() {
        ServerTrust.install(RuntimeEnvironment.getApplication())
        val client = default("defaultCallFactory")
        assertTrue(client is OkHttpClient)
        assertSame(client, default("defaultWebSocketFactory"))
        // A socket factory other than the platform default shows the client carries its own TLS
        // settings.
        assertNotSame(SSLSocketFactory.getDefault(), (client as OkHttpClient).sslSocketFactory())

        ServerTrust.install(RuntimeEnvironment.getApplication())
        assertSame("installed once", client, default("defaultCallFactory"))
    }

    @Test
    fun anExpiredCertificateIsAcceptedOnlyWhileTheClockIsKnownBad() {
        // A CA allowed no intermediates, used only to sign the leaf certificates below.
        val ca = HeldCertificate.Builder().certificateAuthority(0).build()
        val store = File.createTempFile("trust", ".p12").apply { deleteOnExit() }
        // load(null, null) creates an empty keystore, and the CA is added as a trusted certificate
        // entry before the store is written with its password.
        KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("ca", ca.certificate()) }
            .store(store.outputStream(), "pw".toCharArray())
        val properties = mapOf("javax.net.ssl.trustStore" to store.path, "javax.net.ssl.trustStorePassword" to "pw",
            "javax.net.ssl.trustStoreType" to "PKCS12")
        // Old property values and Manager defaults are saved so the finally block can put them
        // back, including values that were unset.
        val before = properties.keys.associateWith { System.getProperty(it) } +
            listOf("defaultCallFactory", "defaultWebSocketFactory").associateWith { default(it) }
        val installed = ServerTrust.javaClass.getDeclaredField("installed").apply { isAccessible = true }.get(ServerTrust)
        properties.forEach { (key, value) -> System.setProperty(key, value) }
        // The first test shows install sets up only once, so the flag is cleared to have a new
        // client built after the trust store properties are set.
        reset(ServerTrust, "installed" to false)
        try {
            ServerTrust.install(RuntimeEnvironment.getApplication())
            val client = default("defaultCallFactory") as OkHttpClient
            // Starts an HTTPS server presenting the given leaf and reports whether one request
            // through the installed client completes; a handshake failure shows up as a failed
            // call.
            fun fetches(leaf: HeldCertificate): Boolean = MockWebServer().use { server ->
                server.useHttps(HandshakeCertificates.Builder().heldCertificate(leaf).build().sslSocketFactory(), false)
                server.enqueue(MockResponse())
                runCatching { client.newCall(Request.Builder().url(server.url("/")).build()).execute().close() }.isSuccess
            }
            val now = System.currentTimeMillis()
            // Validity ended an hour ago, while the name matches localhost and the issuer is
            // trusted, so only expiry can fail the handshake.
            val expired = HeldCertificate.Builder().addSubjectAlternativeName("localhost")
                .validityInterval(now - 7_200_000, now - 3_600_000).signedBy(ca).build()
            val unknownIssuer = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()

            assertFalse("sane clock", fetches(expired))
            // The server sample is 600 000 ms ahead of the device clock, which marks the clock as
            // off.
            TimeAuthority.onServerSample(now + 600_000, 0)
            assertTrue("clock off by 600 s", fetches(expired))
            // The issuer is still checked: a self-signed leaf outside the store fails even with
            // the clock known bad.
            assertFalse("unknown issuer", fetches(unknownIssuer))
        } finally {
            reset(TimeAuthority, "offsetMs" to 0L, "lastServerSampleElapsed" to 0L, "source" to "device")
            reset(ServerTrust, "installed" to installed)
            // Manager defaults go back by reflection; properties that were unset before the test
            // are cleared rather than set.
            before.forEach { (key, value) ->
                if (key.startsWith("default")) Manager::class.java.getDeclaredField(key).apply { isAccessible = true }.set(null, value)
                else if (value == null) System.clearProperty(key) else System.setProperty(key, value as String)
            }
        }
    }
}
