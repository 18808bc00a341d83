package net.ralmero

import android.net.http.X509TrustManagerExtensions
import android.os.Build
import android.security.NetworkSecurityPolicy
import okhttp3.Protocol
import okhttp3.internal.platform.Platform
import okhttp3.internal.platform.android.Android10SocketAdapter
import okhttp3.internal.platform.android.AndroidSocketAdapter
import okhttp3.internal.platform.android.BouncyCastleSocketAdapter
import okhttp3.internal.platform.android.ConscryptSocketAdapter
import okhttp3.internal.platform.android.DeferredSocketAdapter
import okhttp3.internal.platform.android.SocketAdapter
import okhttp3.internal.tls.BasicCertificateChainCleaner
import okhttp3.internal.tls.CertificateChainCleaner
import sockets.ExtensionTrustRootIndex
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager

/**
 * [Platform] implementation for Android.
 *
 * TLS extensions are configured through the first available socket extension
 * that matches the socket; trust roots use the platform's trust manager
 * extensions when they can be built, and cleartext permission follows the
 * platform's network security policy.
 */
class AndroidPlatformTls : Platform() {

  /**
   * Order sets priority: the first available extension matching a socket is used, so the network
   * policy extension on API 29+ beats the provider ones. Unavailable entries are dropped once, at
   * construction.
   */
  @JvmField
  val extensions = listOfNotNull<SocketAdapter>(
    // Only choose network policy extension if Android API is 29+
    if (Platform.isAndroid && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Android10SocketAdapter() else null,
    DeferredSocketAdapter(AndroidSocketAdapter.playProviderFactory),
    DeferredSocketAdapter(BouncyCastleSocketAdapter.factory),
    DeferredSocketAdapter(ConscryptSocketAdapter.factory),
  ).filter { it.isSupported() }

  companion object {
    @JvmField
    val useNetworkExtensions = Platform.isAndroid && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
  }

  /**
   * X509TrustManagerExtensions throws IllegalArgumentException for trust managers it cannot wrap;
   * those fall back to a basic index built from the issuer lookup.
   */
  override fun buildCertificateChainCleaner(trustManager: X509TrustManager): CertificateChainCleaner {
    var trustManagerExtensions: X509TrustManagerExtensions?
    try {
      trustManagerExtensions = X509TrustManagerExtensions(trustManager)
    } catch (e: IllegalArgumentException) {
      trustManagerExtensions = null
    }
    if (trustManagerExtensions != null) {
      return ExtensionTrustRootIndex(trustManager, trustManagerExtensions)
    }
    return BasicCertificateChainCleaner(buildTrustRootIndex(trustManager))
  }

  override fun configureTlsExtensions(
    sslSocket: SSLSocket,
    hostname: String?,
    protocols: List<Protocol>,
  ) {
    // When no extension matches, the socket is left unconfigured.
    extensions.find {
      it.matchesSocket(sslSocket)
    }?.configureTlsExtensions(
      sslSocket = sslSocket,
      hostname = hostname,
      protocols = protocols,
    )
  }

  override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
    // The first extension that matches the socket reports the negotiated protocol
    extensions.find {
      it.matchesSocket(sslSocket)
    }?.also {
      // Returns from the whole method; null results when no extension matches or the matching one
      // reports none.
      return it.getSelectedProtocol(sslSocket)
    }
    return null
  }

  /**
   * Decided per hostname by the platform's network security policy.
   */
  override fun isCleartextTrafficPermitted(hostname: String): Boolean {
    return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(hostname)
  }
}
