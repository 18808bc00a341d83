/*
 * Checks that CustomTrustRootIndex, which calls a trust manager's issuer lookup through
 * reflection, returns the root that signed a certificate and null for an unrelated one. It also
 * checks that OkHttp's BasicCertificateChainCleaner, built on this index, rejects a chain that has
 * no trusted root.
 */
package net.ralmero

import okhttp3.internal.tls.BasicCertificateChainCleaner
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.X509TrustManager

class CustomTrustRootIndexTest {
    /** A trust manager with the platform's issuer lookup: the anchor that signed the certificate, or null. */
    class LookupTrustManager(private val root: X509Certificate) : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {}
        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {}
        override fun getAcceptedIssuers() = arrayOf(root)
        fun findTrustAnchorByIssuerAndSignature(cert: X509Certificate): TrustAnchor? =
            runCatching { cert.verify(root.publicKey) }.map { TrustAnchor(root, null) }.getOrNull()
    }

    @Test
    fun findsAKnownIssuerAndNullForAnUnknownOne() {
        // certificateAuthority(0) makes a CA that can sign leaf certificates but no intermediate
        // CAs.
        val root = HeldCertificate.Builder().certificateAuthority(0).build()
        val server = HeldCertificate.Builder().signedBy(root).build()
        val stranger = HeldCertificate.Builder().build()
        val trustManager = LookupTrustManager(root.certificate)
        val index = CustomTrustRootIndex(trustManager,
            LookupTrustManager::class.java.getMethod("findTrustAnchorByIssuerAndSignature", X509Certificate::class.java))
        // The index returns the anchor's certificate, not the TrustAnchor itself.
        assertEquals(root.certificate, index.findByIssuerAndSignature(server.certificate))
        assertNull(index.findByIssuerAndSignature(stranger.certificate))
        assertThrows(SSLPeerUnverifiedException::class.java) {
            BasicCertificateChainCleaner(index).clean(listOf(stranger.certificate), "localhost")
        }
    }
}
