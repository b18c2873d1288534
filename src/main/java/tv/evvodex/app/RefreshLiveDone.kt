package tv.evvodex.app

/** Default completion callback for a live refresh: ignores the message. */
internal val refreshLiveDone: (String) -> Unit = { }
