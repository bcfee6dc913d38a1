/*
 * Maps vertical drags to scroll steps sent through the control client.
 */
package com.ralritro.app.feature

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import com.ralritro.app.net.ControlClient
import kotlin.math.roundToInt

internal suspend fun PointerInputScope.detectMouseScroll(control: ControlClient?) {
    detectVerticalDragGestures { change, drag ->
        change.consume()
        // One scroll step per 16 px of vertical drag
        val ticks = (drag / 16f).roundToInt()
        // A 24 px event gives 2 steps, while an event under 8 px sends nothing and no remainder is
        // kept.
        if (ticks != 0) control?.scroll(dy = ticks)
    }
}
