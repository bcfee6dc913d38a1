package com.ralritro.app.feature

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import com.ralritro.app.net.ControlClient
import kotlin.math.roundToInt

internal suspend fun PointerInputScope.detectMouseDrag(control: ControlClient?, sens: Float) {
    detectDragGestures { change, drag ->
        change.consume()
        // Each event is rounded on its own, so a 0.4 px delta at sens 1 sends 0 and is not carried
        // over.
        control?.mouseMove((drag.x * sens).roundToInt(), (drag.y * sens).roundToInt())
    }
}
