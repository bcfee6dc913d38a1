package com.ralritro.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.ui.platform.LocalContext
import com.ralritro.app.net.Connector
import com.ralritro.app.ui.AppNav
import com.ralritro.app.ui.UpdateDialog
import com.ralritro.app.update.UpdateState
import com.ralritro.app.update.Updater
import java.io.File

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Connector.knownHosts = File(filesDir, "known_hosts")

        // Auto-check za ažuriranjima pri otvaranju aplikacije.
        // UpdateState.checkedThisProcess garantuje da checkAutomatically
        // radi TAČNO jednom po procesu — rotacija i back-stack ne retrigger-uju.
        if (!UpdateState.checkedThisProcess) {
            // Marking before the check means a second onCreate during a slow check cannot start
            // another one.
            UpdateState.markCheckedThisProcess()
            // The application context outlives this activity, so a check still running after
            // rotation does not keep the destroyed activity alive.
            Updater.checkAutomatically(applicationContext)
        }

        setContent {
            val ctx = LocalContext.current
            // Sistemska dinamička tema; ako nije dostupna, podrazumevana tamna šema.
            val colorScheme = runCatching {
                dynamicDarkColorScheme(ctx)
            }.getOrElse { darkColorScheme() }

            // UpdateDialog sits outside Surface but inside MaterialTheme, so it still uses the
            // same color scheme.
            MaterialTheme(colorScheme = colorScheme) {
                Surface {
                    AppNav()
                }
                // Na nivou aktivnosti, tako da se prikazuje iznad svake stranice.
                UpdateDialog()
            }
        }
    }
}
