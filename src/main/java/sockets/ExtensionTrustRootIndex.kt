/*
 * Adapts the platform's X509TrustManagerExtensions to okhttp's CertificateChainCleaner. Cleaning
 * returns the chain the platform trusted, and a rejection surfaces as SSLPeerUnverifiedException.
 */
package sockets

import android.net.http.X509TrustManagerExtensions
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.X509TrustManager
import okhttp3.internal.tls.CertificateChainCleaner

/**
 * Cleans a server's certificate chain with the platform's [X509TrustManagerExtensions], which
 * returns the chain it trusted (okhttp keeps its AndroidCertificateChainCleaner internal).
 */
class ExtensionTrustRootIndex(
  private val trustManager: X509TrustManager,
  private val extensions: X509TrustManagerExtensions,
) : CertificateChainCleaner() {
  override fun clean(chain: List<Certificate>, hostname: String): List<Certificate> {
    try {
      @Suppress("UNCHECKED_CAST")
      return extensions.checkServerTrusted((chain as List<X509Certificate>).toTypedArray(), "RSA", hostname)
    } catch (e: CertificateException) {
      // Rethrows as okhttp's peer-unverified exception, keeping the original failure as its cause.
      throw SSLPeerUnverifiedException(e.message).apply { initCause(e) }
    }
  }

  /**
   * Two cleaners are equal only when they wrap the very same trust-manager instance.
   */
  override fun equals(other: Any?) = other is ExtensionTrustRootIndex && other.trustManager === trustManager

  /**
   * The hash uses identity too, so it stays consistent with equals.
   */
  override fun hashCode() = System.identityHashCode(trustManager)
}
