/*
 * Sets Nav.section to 2 when the argument's a() and Env.tv both hold.
 */
package tv.evvodex.app

internal object FocusChangeHandler : Function1<V.p_2, Unit> {
    override fun invoke(it: V.p_2) { if ((it as V.q_2).a() && Env.tv) Nav.section = 2 }
}
