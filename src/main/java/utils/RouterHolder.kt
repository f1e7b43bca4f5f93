/*
 * Hands out the Router singleton from Router.getInstance on each call.
 */
package utils

import app.bottomdialog.Router

object RouterHolder {
    fun getRouter(): Router = Router.getInstance()
}
