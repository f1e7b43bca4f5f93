package routing

/** A screen that handles the back press itself; true when it did. */
interface MainRouterOwner {
    /**
     * In MenuFragment this is false only when no panel or expanded category is open.
     */
    fun onBackPressed(): Boolean
}
