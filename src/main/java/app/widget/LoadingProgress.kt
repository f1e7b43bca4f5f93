/*
 * Lets a screen or view show and hide its loading indicator.
 */
package app.widget

interface LoadingProgress {
    fun showProgress()
    fun hideProgress()
}
