/*
 * Stores the app's root content, plus a second lambda that wraps that same root in AmpTheme.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable

internal object `ComposableSingletons$MainActivityKt` {
  internal val root: @Composable () -> Unit =
    @Composable {
      Root()
      Unit
    }

  internal val themedRoot: @Composable () -> Unit =
    @Composable {
      AmpTheme(
        `ComposableSingletons$MainActivityKt`.root
      )
      Unit
    }
}
