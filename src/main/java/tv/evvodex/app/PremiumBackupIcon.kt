/*
 * Backup status icon: a check in the ok color when on, otherwise a muted lock.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable

@Composable
internal fun PremiumBackupIcon(on: Boolean) {
    Icon2(if (on) Ic.check else Ic.lock,
        if (on) ThemeColors.ok else ThemeColors.muted, 20)
 }
