/*
 * Singleton callback that ends the current session whenever it is invoked.
 */
package com.ralritro.app.feature

import com.ralritro.app.net.Session

internal object DisconnectAction : () -> Unit {
    override fun invoke() = Session.disconnect()
}
