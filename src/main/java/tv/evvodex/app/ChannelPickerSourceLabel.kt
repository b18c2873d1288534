package tv.evvodex.app

/** Source chip label = "Name used/max" */
internal val ChannelPickerSourceLabel = { l: Pair<String, Xtream> -> "${l.first} ${Multi.used(l.second)}/${Multi.capEff(l.second)}" }
