package tv.evvodex.app

import androidx.compose.runtime.Composable

internal object `ComposableSingletons$MainActivityKt` {
  internal val lambda_1: @Composable () -> Unit =
    @Composable {
      Root()
      Unit
    }

  internal val lambda_2: @Composable () -> Unit =
    @Composable {
      // Root is drawn inside AmpTheme, so everything beneath it uses the theme.
      AmpTheme(
        `ComposableSingletons$MainActivityKt`.lambda_1
      )
      Unit
    }
}
