/*
 * Drives the pairing screen as a cycle that runs until the screen is paired or the scope stops.
 * Each pass requests a pairing code; if that fails, it shows placeholders and retries after 5 s.
 * On success it shows the code, draws a QR code from qrJwt, and works out an expiry time. An inner
 * loop then ticks once a second to update the countdown and asks for pairing status on every third
 * pass. Once paired, it saves the credentials, authenticates and returns; if the code expires
 * first, the outer loop requests a new one. Views are set directly from the coroutine, so it must
 * run where view access is allowed.
 */
package app.playlist

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import android.view.View
import com.telrano.player.nativeplayer.NativePlayerActivity
import com.telrano.player.nativeplayer.api.ApiClient
import com.telrano.player.nativeplayer.api.PairingRequest
import com.telrano.player.nativeplayer.api.PairingResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import net.ralmero.DeviceIds
import app.network.ApiUrls
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Requests a [PairingResponse], shows its pairing code and QR code, then polls the server's
 * pairing status until the screen is paired or the code expires and a new one is requested.
 */
class PairingPoller(val activity: NativePlayerActivity) {

    suspend fun poll(scope: CoroutineScope) {
        // The device id is computed once and reused for every code request.
        val deviceId = DeviceIds.deviceIdFor(activity)
        while (scope.isActive) {
            // A thrown exception and a null body both give null, and both are handled the same way
            // below.
            val response: PairingResponse? = runCatching {
                ApiClient.instance.requestPairing(PairingRequest(deviceId, "android")).body()
            }.onFailure { e ->
                ApiUrls.logWarning("pairing-code request failed: ", e.message, "NativePlayer")
            }.getOrNull()
            if (response == null) {
                activity.pairingCodeView.text = "------"
                activity.qrContainer.visibility = View.GONE
                activity.pairingHintView.text = "Server unreachable. Retrying…"
                // Waits 5 s, then starts the outer loop again, which first checks whether the
                // scope is still active.
                delay(5000)
                continue
            }

            val code = response.pairingCode

            // A six-character code is split 3 + 3, so "ABC123" shows as "ABC 123". Codes of any
            // other length are shown unchanged.
            activity.pairingCodeView.text = if (code.length == 6) {
                "${code.take(3)} ${code.takeLast(3)}"
            } else {
                code
            }

            val qrStr = response.qrJwt
            var qrBitmap: Bitmap? = null
            if (!qrStr.isNullOrBlank()) {
                try {
                    // Generate in-memory QR code
                    val bitMatrix = QRCodeWriter().encode(qrStr, BarcodeFormat.QR_CODE, 0, 0)
                    qrBitmap = Bitmap.createBitmap(bitMatrix.width, bitMatrix.height, Bitmap.Config.ARGB_8888)
                    for (x in 0 until bitMatrix.width) {
                        for (y in 0 until bitMatrix.height) {
                            qrBitmap.setPixel(x, y, if (bitMatrix.get(x, y)) Color.BLACK else Color.WHITE)
                        }
                    }
                } catch (e: Exception) {
                    Log.e("NativePlayer", "Error generating QR Code", e)
                    qrBitmap = null
                }
            }
            
            if (qrBitmap != null) {
                activity.pairingQrView.setImageBitmap(qrBitmap)
                activity.qrContainer.visibility = View.VISIBLE
            } else {
                activity.qrContainer.visibility = View.GONE
            }
            
            activity.pairingHintView.text = "Waiting for server..."

            // A missing, blank or unparseable expiry falls back to now plus 600000 ms, which is
            // ten minutes.
            val expiry = response.expiresAt?.takeIf { it.isNotBlank() }?.let { parseExpiry(it) }
                ?: (System.currentTimeMillis() + 600000L) // default 10 mins
                
            var loopCount = 0
            // When the expiry passes, this loop ends and the outer loop requests a fresh code.
            while (scope.isActive && System.currentTimeMillis() < expiry) {
                val remaining = expiry - System.currentTimeMillis()
                if (remaining <= 0) {
                    activity.pairingHintView.text = "Fetching new code..."
                    break
                }
                // Worked example: remaining = 125400 ms gives min = 2 and sec = 5, which displays
                // as "Expires in 2:05".
                val min = (remaining / 60000).coerceAtLeast(0)
                val sec = ((remaining % 60000) / 1000).coerceAtLeast(0)
                activity.pairingHintView.text = String.format(Locale.US, "Expires in %d:%02d", min, sec)

                // Status is checked on passes 0, 3, 6 and so on, about every 3 s, because each
                // pass waits 1000 ms.
                if (loopCount % 3 == 0) {
                    // A failed status call is ignored and the countdown keeps going.
                    runCatching { ApiClient.instance.pairingStatus(code).body() }.onSuccess { status ->
                        if (status != null && status.paired && status.screenUuid != null && status.authToken != null) {
                            val creds = StoredCredentials(
                                screenUuid = status.screenUuid,
                                authToken = status.authToken,
                                tenantId = status.tenantId,
                                screenMode = status.screenMode,
                            )
                            // The credentials are saved before authenticate is called.
                            activity.credentialsStore.saveCredentials(creds)
                            activity.authenticate(creds, baseUrlChanged = false)
                            // Returns from poll itself, which ends both loops.
                            return // Exit poll loop
                        }
                    }
                }
                delay(1000)
                loopCount++
            }
        }
    }

    /**
     * First tries a UTC timestamp with milliseconds, then one with whole seconds only. Both
     * patterns need a literal trailing Z, so any other offset format gives null.
     */
    private fun parseExpiry(expiresAt: String): Long? {
        // Tolerant ISO-8601 → epoch millis; returns null on anything unparseable.
        return runCatching {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .parse(expiresAt)?.time
        }.getOrElse {
            runCatching {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                    .apply { timeZone = TimeZone.getTimeZone("UTC") }
                    .parse(expiresAt)?.time
            }.getOrNull()
        }
    }
}
