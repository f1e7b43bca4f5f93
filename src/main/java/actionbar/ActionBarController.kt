package actionbar

/** Holds the title of the screen on show; screens set it when they open. */
object ActionBarController {

    var currentTitle: String? = null
        private set

    fun setTitle(title: String) {
        currentTitle = title
    }

    fun setScreenTitle(title: String) = setTitle(title)

    fun reset() {
        currentTitle = null
    }
}
