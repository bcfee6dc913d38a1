/*
 * Stores each sensitivity value it receives into Session's shared mouseSensitivity.
 */
package com.ralritro.app.feature

import com.ralritro.app.net.Session

internal val MouseSensitivitySetter: (Float) -> Unit = { Session.mouseSensitivity = it }
