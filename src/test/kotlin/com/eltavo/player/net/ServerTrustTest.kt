package com.eltavo.player.net

import io.socket.client.Manager
import javax.net.ssl.SSLSocketFactory
import okhttp3.OkHttpClient
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServerTrustTest {
    private fun default(name: String): Any? =
        Manager::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null)

    @Test
    fun installSetsOneClientForSocketIoPollingAndWebSockets() {
        ServerTrust.install(RuntimeEnvironment.getApplication())
        val client = default("defaultCallFactory")
        assertTrue(client is OkHttpClient)
        assertSame(client, default("defaultWebSocketFactory"))
        assertNotSame(SSLSocketFactory.getDefault(), (client as OkHttpClient).sslSocketFactory())

        ServerTrust.install(RuntimeEnvironment.getApplication())
        assertSame("installed once", client, default("defaultCallFactory"))
    }
}
