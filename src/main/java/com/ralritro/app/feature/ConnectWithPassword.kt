/*
 * Connects to the given computer with the entered password, suspending until the connect call
 * returns.
 */
package com.ralritro.app.feature

import com.ralritro.app.data.Computer
import com.ralritro.app.net.Connector

internal suspend fun connectWithPassword(computer: Computer, pwd: String) {
    Connector.connect(computer, pwd)
}
