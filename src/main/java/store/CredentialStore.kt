package store

import app.update.UpdateChecker
import com.telrano.player.ui.PlayerActivity

/** The update check PlayerActivity posts for 6 hours after start (kind 3, the only kind the app uses). */
class CredentialStore(kind: Int, private val activity: PlayerActivity) : Runnable {
    override fun run() = UpdateChecker(activity).startCheck()
}
