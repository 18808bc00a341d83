package app.playlist

import com.telrano.player.nativeplayer.NativePlayerActivity

/**
 * Supplies the stored auth token, or null when no credentials are stored.
 */
internal class CredentialTokenSupplier(
    private val activity: NativePlayerActivity,
    index: Int,
) : () -> String? {
    /**
     * Null whenever no credentials are stored, so callers must handle a missing token.
     */
    override fun invoke(): String? = activity.credentialsStore.loadCredentials()?.authToken
}
