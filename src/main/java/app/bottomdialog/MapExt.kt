package app.bottomdialog

/** Drops every entry whose key begins with [key] (callback tags are "<key>_<what>_<time>"). */
fun <V> MutableMap<String, V>.removeKeysStartingWith(key: String) {
    keys.removeAll { it.startsWith(key) }
}
