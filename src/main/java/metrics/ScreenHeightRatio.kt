package metrics

/** How many times the real screen height is larger than a full-screen view: the view takes it all. */
object ScreenHeightRatio {
    /**
     * Always 1, so scaling by it leaves sizes unchanged.
     */
    fun getRatio(): Float = 1f
}
