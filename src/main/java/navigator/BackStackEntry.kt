package navigator

/** One entry of the navigator's back stack; its string form is the fragment back-stack name. */
class BackStackEntry(val tag: String, val type: TransactionType) {

    enum class TransactionType { ADD, REPLACE }

    override fun toString() = "$type:$tag"

    companion object {
        /**
         * Splits at the first colon, so a tag may contain colons; an unknown type prefix makes
         * valueOf throw.
         */
        fun fromName(name: String): BackStackEntry =
            BackStackEntry(name.substringAfter(':'), TransactionType.valueOf(name.substringBefore(':')))
    }
}
