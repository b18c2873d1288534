package tv.evvodex.app

internal object BackPressAction : Function0<Unit> {
    /**
     * Checks run in priority order, each handled case returns early, and exitAsk is set only when
     * none applies.
     */
    override fun invoke() { if (Nav.tab == 4 && Nav.resumeReq != null) { Nav.returnToPlayer(); return }
        if (Nav.gq.isNotBlank() && Nav.tab in 0 until 3) { Nav.gq = ""; return }
        if (Env.tv) { if (Nav.section == 2 && Nav.focusCats != null) { Nav.focusCats?.invoke(); return }
            // Move focus back to the rail; ask to exit only when it is already there or cannot be focused
            if (!Nav.railFocused && runCatching { Nav.railFr.requestFocus() }.isSuccess) return
        } else if (Nav.tab != 0) { Nav.tab = 0; return }
        Nav.exitAsk = true }
}
