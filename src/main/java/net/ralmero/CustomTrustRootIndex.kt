/*
 * Finds a certificate's trusted issuer by reflectively calling a supplied Method on an
 * X509TrustManager and returning the resulting anchor's certificate. Equality and hashing combine
 * both the trust manager and the method.
 */
package net.ralmero

import okhttp3.internal.tls.TrustRootIndex
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * Looks up the trusted issuer of a certificate by reflectively calling a
 * lookup method on an [X509TrustManager].
 */
class CustomTrustRootIndex(
  val trustManager: X509TrustManager,
  val findByIssuerAndSignatureMethod: Method,
) : TrustRootIndex {

  override fun findByIssuerAndSignature(cert: X509Certificate): X509Certificate? {
    try {
      // The method receives the certificate as its only argument. A null anchor makes the lookup
      // return null.
      val trustAnchor = findByIssuerAndSignatureMethod.invoke(trustManager, cert) as TrustAnchor?
      return trustAnchor?.trustedCert
    } catch (e: IllegalAccessException) {
      // An access failure is raised as an AssertionError rather than reported as no match.
      throw AssertionError("unable to get issues and signature", e)
    } catch (e: InvocationTargetException) {
      // An exception thrown inside the invoked method is treated as no issuer found.
      return null
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is CustomTrustRootIndex) return false
    // Two indexes are equal only when both the trust manager and the method are equal.
    if (trustManager != other.trustManager) return false
    if (findByIssuerAndSignatureMethod != other.findByIssuerAndSignatureMethod) return false
    return true
  }

  override fun hashCode(): Int {
    var result = trustManager.hashCode()
    result = 31 * result + findByIssuerAndSignatureMethod.hashCode()
    return result
  }

  override fun toString(): String {
    return "CustomTrustRootIndex(trustManager=$trustManager, findByIssuerAndSignatureMethod=$findByIssuerAndSignatureMethod)"
  }
}
