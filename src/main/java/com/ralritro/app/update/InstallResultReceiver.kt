/*
 * Turns the broadcast the system sends for a committed install session into an UpdateState change
 * and a ConnectionLog entry. Success, user cancellation and the need for user confirmation each
 * get their own state call. Every other status goes through fail, which maps it to a user-facing
 * message.
 */
package com.ralritro.app.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import com.ralritro.app.net.ConnectionLog

/** Prima ishod PackageInstaller sesije. */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // If the status extra is missing, it defaults to STATUS_FAILURE, which no branch names, so
        // it lands in the generic else message.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        // orEmpty means a missing system message just leaves the appended text blank.
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                ConnectionLog.info("Ažuriranje: instalirano")
                UpdateState.onInstalled()
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // This extra is the system's confirmation dialog Intent, which is handed to
                // UpdateState for the UI to launch. Without it the install cannot proceed, so that
                // case is reported as a failure.
                val confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                if (confirm != null) UpdateState.needUserConfirm(confirm) else UpdateState.fail("Sistem nije vratio dijalog za potvrdu instalacije.")
            }
            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                ConnectionLog.warn("Ažuriranje: korisnik je odustao od instalacije")
                UpdateState.onCancelled()
            }
            PackageInstaller.STATUS_FAILURE_BLOCKED -> fail("Sistem je blokirao instalaciju. $message")
            PackageInstaller.STATUS_FAILURE_INVALID -> fail("APK je neispravan ili oštećen. $message")
            // Unlike the neighbouring branches, this message does not append the system's status
            // text.
            PackageInstaller.STATUS_FAILURE_CONFLICT -> fail(
                "Potpis se ne poklapa sa instaliranom verzijom. Deinstaliraj staru aplikaciju pa instaliraj " +
                    "novu ručno (podaci će biti izgubljeni).",
            )
            PackageInstaller.STATUS_FAILURE_STORAGE -> fail("Nema dovoljno prostora za instalaciju.")
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> fail("APK nije kompatibilan sa ovim uređajem. $message")
            else -> fail("Instalacija nije uspela (status $status). $message")
        }
    }

    /**
     * Logs the message at error level and moves UpdateState to ERROR with the same text.
     */
    private fun fail(message: String) {
        ConnectionLog.error("Ažuriranje: $message")
        UpdateState.fail(message)
    }
}
