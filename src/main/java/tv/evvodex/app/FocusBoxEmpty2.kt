package tv.evvodex.app

/**
 * Shared no-argument callback that does nothing when invoked.
 */
private object FocusBoxEmpty2 : () -> Unit { override fun invoke() {} }
