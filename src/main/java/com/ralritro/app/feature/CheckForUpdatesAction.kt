/*
 * Runs a manual update check with the held context whenever this callback is invoked.
 */
package com.ralritro.app.feature

import android.content.Context

import com.ralritro.app.update.Updater

internal class CheckForUpdatesAction(private val context: Context) : () -> Unit {
    override fun invoke() = Updater.checkManually(context)
}
