/*
 * Maps touch taps to remote clicks: a tap sends left, a long press sends right, and a double tap
 * sends left with the flag set to true.
 */
package com.ralritro.app.feature

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import com.ralritro.app.net.ControlClient

internal suspend fun PointerInputScope.detectMouseTaps(control: ControlClient?) {
    detectTapGestures(
        onTap = { control?.click("left") },
        onLongPress = { control?.click("right") },
        onDoubleTap = { control?.click("left", true) },
    )
}
