package tv.evvodex.app

/** Source chip label = "Name max" */
internal val LayoutPickerSourceLabel = { l: Pair<String, Xtream> -> "${l.first} ${Multi.capEff(l.second)}" }
