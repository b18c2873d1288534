/*
 * Handles PackageInstaller session results. Pending user action launches the system prompt, and
 * failures set Updater's phase and message.
 */
package tv.evvodex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

// Session-install status; starts the system prompt when user approval is needed.
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        // Defaults to -1 when absent, which lands in the failure branch.
        val status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // If there is no prompt intent, there is nothing to launch, so the status is dropped.
            val prompt = i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
            // A receiver context has no activity task, so startActivity needs NEW_TASK.
            prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try { ctx.startActivity(prompt) } catch (_: Exception) {}
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            Updater.phase = "error"
            Updater.msg = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "Install failed."
        }
    }
}
