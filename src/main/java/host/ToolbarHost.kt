/*
 * Lets a screen ask its host to refresh the toolbar with a single call.
 */
package host

interface ToolbarHost {
    fun updateToolbar()
}
