package app.bottomdialog

/** Drops every entry whose key begins with [prefix] (callback tags are "<prefix>_<what>_<time>"). */
fun <V> MutableMap<String, V>.removeKeysStartingWith(prefix: String) {
    // The keys view is live, so removing from it removes the entries from the map itself.
    keys.removeAll { it.startsWith(prefix) }
}
