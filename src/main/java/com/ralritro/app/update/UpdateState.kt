/*
 * Holds the single process-wide state of the update flow as Compose snapshot state, so composables
 * reading phase, manifest, progress, error or pendingConfirm recompose when these change. Every
 * setter is private, so callers can move the flow only through the transition methods. Each method
 * sets just the fields it names and leaves the others as they were.
 */
package com.ralritro.app.update

import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralritro.app.data.UpdateManifest

object UpdateState {
    enum class Phase {
        IDLE, CHECKING, AVAILABLE, DOWNLOADING, INSTALLING, NEED_PERMISSION, UP_TO_DATE, ERROR
    }

    var phase: Phase by mutableStateOf(Phase.IDLE)
        private set
    var manifest: UpdateManifest? by mutableStateOf(null)
        private set
    var progress: Float by mutableStateOf(0f)
        private set
    var error: String? by mutableStateOf(null)
        private set
    var pendingConfirm: Intent? by mutableStateOf(null)
        private set

    /**
     * This is a plain volatile field rather than snapshot state, so it is visible across threads
     * but not observed by the UI. Nothing clears it, so it resets only when the process restarts.
     */
    @Volatile
    var checkedThisProcess = false
        private set

    fun markCheckedThisProcess() { checkedThisProcess = true }
    fun onChecking() { phase = Phase.CHECKING; error = null }
    fun onAvailable(m: UpdateManifest) { manifest = m; progress = 0f; error = null; phase = Phase.AVAILABLE }
    fun onUpToDate() { manifest = null; error = null; phase = Phase.UP_TO_DATE }
    fun onDownloading() { progress = 0f; phase = Phase.DOWNLOADING }
    /**
     * Fractions are clamped; for example, 1.2 becomes 1.0 and -0.1 becomes 0.0.
     */
    fun onProgress(fraction: Float) { progress = fraction.coerceIn(0f, 1f) }
    fun onInstalling() { phase = Phase.INSTALLING }
    fun needPermission() { phase = Phase.NEED_PERMISSION }
    /**
     * The phase stays INSTALLING while the confirmation Intent waits, and consumePendingConfirm
     * clears it without changing the phase.
     */
    fun needUserConfirm(intent: Intent) { phase = Phase.INSTALLING; pendingConfirm = intent }
    fun consumePendingConfirm() { pendingConfirm = null }
    fun onInstalled() { phase = Phase.IDLE; manifest = null }
    fun onCancelled() { phase = Phase.IDLE; manifest = null; progress = 0f }
    fun fail(message: String) { error = message; phase = Phase.ERROR }
    /**
     * onInstalled keeps progress and error unchanged, whereas dismiss resets every observable
     * field back to its initial value.
     */
    fun dismiss() { phase = Phase.IDLE; manifest = null; error = null; progress = 0f; pendingConfirm = null }
}
