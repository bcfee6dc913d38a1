/*
 * Copies the given key text to the clipboard as plain annotated text, then runs the dismiss
 * callback, in that order.
 */
package com.ralritro.app.feature

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class CopyKeyAction(
    private val clipboard: ClipboardManager,
    private val key: String,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        clipboard.setText(AnnotatedString(key))
        onDismiss()
    }
}
