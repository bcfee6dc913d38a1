/*
 * Installs a downloaded APK as an update of this same app through a PackageInstaller session,
 * running the blocking file and session work on the IO dispatcher. It first abandons leftover
 * sessions, then creates a new one, streams the file into it and commits it. The result does not
 * come back as a return value; it arrives later, asynchronously, as a broadcast to
 * InstallResultReceiver.
 */
package com.ralritro.app.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import com.ralritro.app.net.ConnectionLog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Instalacija preko PackageInstaller sesije. */
object ApkInstaller {
    suspend fun install(context: Context, apk: File, expectedSize: Long) = withContext(Dispatchers.IO) {
        val installer = context.packageManager.packageInstaller
        // Clearing stale sessions first keeps sessions left open by earlier interrupted attempts
        // from piling up in the system installer.
        abandonOrphans(installer)

        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
            setInstallReason(PackageManager.INSTALL_REASON_USER)
            // A size of zero or less is treated as unknown and is simply not passed to the
            // session.
            if (expectedSize > 0) setSize(expectedSize)
        }

        val sessionId = installer.createSession(params)
        try {
            installer.openSession(sessionId).use { session ->
                session.openWrite("base.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out, bufferSize = 128 * 1024) }
                    // fsync forces the written bytes to storage before the stream closes and the
                    // session is committed.
                    session.fsync(out)
                }
                val intent = Intent(context, InstallResultReceiver::class.java)
                // Using sessionId as the request code gives each session its own PendingIntent,
                // and FLAG_MUTABLE lets the system add the status extras to the broadcast.
                val pending = PendingIntent.getBroadcast(
                    context, sessionId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
                ConnectionLog.info("Ažuriranje: predajem APK sistemu (sesija $sessionId)")
                session.commit(pending.intentSender)
            }
        } catch (e: Throwable) {
            // Neuspela sesija se napušta da ne ostane otvorena.
            runCatching { installer.abandonSession(sessionId) }
            // Rethrowing after the abandon still lets the caller see the original failure.
            throw e
        }
    }

    // Napušta sve sesije ove aplikacije koje su ostale otvorene od ranijih pokušaja.
    internal fun abandonOrphans(installer: PackageInstaller) {
        // Errors while listing or abandoning are swallowed, and a session that fails to abandon
        // does not stop the loop over the rest.
        runCatching {
            for (session in installer.mySessions) {
                runCatching { installer.abandonSession(session.sessionId) }
            }
        }
    }
}
