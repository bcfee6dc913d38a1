/*
 * Builds a callback that sends a right click through an optional control client.
 */
package com.ralritro.app.feature

import com.ralritro.app.net.ControlClient

internal fun RightClickAction(control: ControlClient?): () -> Unit = { control?.click("right") }
