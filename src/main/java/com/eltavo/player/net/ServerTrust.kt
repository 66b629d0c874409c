package com.eltavo.player.net

import android.content.Context
import android.util.Log
import com.eltavo.player.data.TimeAuthority
import io.socket.client.IO
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * Trusts the server's certificate even when its validity dates look wrong — but
 * only while [TimeAuthority] reports that the device clock is off by more than
 * [CLOCK_SLACK_MS]. A device whose clock is sane still gets full
 * certificate-date validation, so a genuinely expired cert is still rejected.
 */
object ServerTrust {

  private const val TAG = "ServerTrust"

  /** Offset beyond which the device clock is treated as untrustworthy. */
  private const val CLOCK_SLACK_MS = 60_000L

  @Volatile private var installed = false

  /**
   * Install the clockless trust manager as the default for the OkHttp calls and
   * web sockets that Socket.IO makes. Idempotent.
   */
  fun install(context: Context) {
    // The flag is set before the attempt, so a failed install is not retried on a later call.
    if (installed) return
    installed = true
    try {
      val delegate = platformTrustManager()
      // OkHttp is given the same trust manager the SSLContext was built with, so both agree.
      val client = OkHttpClient.Builder()
        .sslSocketFactory(clocklessSslContext(delegate).socketFactory, ClocklessDates(delegate))
        .build()
      // Both the HTTP polling and WebSocket transports are covered.
      IO.setDefaultOkHttpCallFactory(client)
      IO.setDefaultOkHttpWebSocketFactory(client)
      Log.i(TAG, "installed: certificate dates are ignored only while the clock is known-bad")
    } catch (t: Throwable) {
      // On failure the platform defaults stay in place.
      Log.w(TAG, "could not install clockless trust (${t.message}); using platform defaults")
    }
  }

  /** The stock TrustManager, used to do all the real validation. */
  private fun platformTrustManager(): X509TrustManager {
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    // A null KeyStore makes the factory use the system's default CA set.
    factory.init(null as KeyStore?)
    return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
  }

  private fun clocklessSslContext(delegate: X509TrustManager): SSLContext =
    SSLContext.getInstance("TLS").apply {
      // Null key managers mean no client certificate is offered; null randomness takes the default
      // source.
      init(null, arrayOf<TrustManager>(ClocklessDates(delegate)), null)
    }

  /**
   * Delegates everything to the platform manager, except that a certificate-date
   * failure is rewritten as acceptance while the clock is known-untrustworthy.
   * Every other failure passes straight through unchanged.
   */
  private class ClocklessDates(
    private val delegate: X509TrustManager,
  ) : X509TrustManager {

    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) =
      delegate.checkClientTrusted(chain, authType)

    /**
     * Only date failures are intercepted: the platform wraps the two date exceptions in a plain
     * CertificateException, so its cause chain is searched for them. Chain, hostname-independent
     * and issuer failures from the delegate propagate untouched.
     */
    override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
      try {
        delegate.checkServerTrusted(chain, authType)
      } catch (e: CertificateException) {
        if (generateSequence<Throwable>(e) { it.cause }
            .none { it is CertificateExpiredException || it is CertificateNotYetValidException }) throw e
        tolerateIfClockIsBad(e)
      }
    }

    /**
     * Rethrows the platform's date failure unchanged while the clock looks sane, so a real expiry
     * still fails the handshake exactly as the platform would.
     */
    private fun tolerateIfClockIsBad(e: Exception) {
      if (!clockIsUntrustworthy()) throw e
      Log.w(TAG, "accepting a certificate whose dates the device clock cannot judge: ${e.message}")
    }

    /**
     * Either sign of offset counts. For example, an offset of -90,000 ms has magnitude 90,000,
     * which exceeds 60,000, so the clock is untrusted.
     */
    private fun clockIsUntrustworthy(): Boolean =
      // Any failure reading the offset counts as no evidence of a bad clock.
      runCatching { kotlin.math.abs(TimeAuthority.observedOffsetMs()) > CLOCK_SLACK_MS }
        .getOrDefault(false)

    override fun getAcceptedIssuers(): Array<X509Certificate> = delegate.acceptedIssuers
  }
}
