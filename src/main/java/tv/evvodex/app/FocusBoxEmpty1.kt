package tv.evvodex.app

/**
 * Shared no-argument callback that does nothing when invoked.
 */
private object FocusBoxEmpty1 : () -> Unit { override fun invoke() {} }
