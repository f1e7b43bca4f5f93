package basket.entry

/** A row of a diffed list: [getDiffId] says which entry it is, [getHash] whether its content changed. */
interface BasketEntry {
    /**
     * Must stay the same for one entry across rebuilds.
     */
    fun getDiffId(): Int
    fun getHash(): Int
}
