/*
 * A stateless singleton callback that ignores every call.
 */
package tv.evvodex.app

internal object DlgCardNoop : () -> Unit { override fun invoke() {} }
