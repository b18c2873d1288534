/*
 * Callback that opens the system screen where the user can allow this app to install packages from
 * unknown sources.
 */
package tv.evvodex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

internal class AboutPageOpenSettings(private val ctx: Context) : () -> kotlin.Unit {
  override fun invoke() {
    // The package: URI selects this app's entry, and FLAG_ACTIVITY_NEW_TASK is needed when ctx is
    // not an Activity.
    ctx.startActivity(
      Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:${ctx.packageName}"),
      ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
  }
}
