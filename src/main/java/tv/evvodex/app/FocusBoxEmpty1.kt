package tv.evvodex.app

/**
 * Shared no-argument callback that does nothing when invoked.
 */
internal object FocusBoxEmpty1 : () -> Unit { override fun invoke() {} }
