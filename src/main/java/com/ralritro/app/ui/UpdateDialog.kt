/*
 * Shows the self-update dialog. It reads the shared UpdateState object on each recomposition and
 * picks the title, body and buttons from its phase. Button clicks call Updater or UpdateState,
 * which change the phase and so redraw the dialog. Two activity-result launchers connect to the
 * system. One opens the install-confirmation intent that UpdateState posts in pendingConfirm. The
 * other opens the unknown-sources settings and, on return, either continues the download or closes
 * the dialog.
 */
package com.ralritro.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.ralritro.app.update.UpdateState
import com.ralritro.app.update.Updater

/**
 * Dijalog samo-ažuriranja — pojavljuje se kad UpdateState nije IDLE ni
 * CHECKING. Prikaz zavisi od faze (dostupno → preuzimanje →
 * instaliranje → greška), sa dugmima specifičnim za svaku fazu.
 */
@Composable
fun UpdateDialog() {
    val ctx = LocalContext.current
    val phase = UpdateState.phase
    val manifest = UpdateState.manifest

    // Sistemski dijalog za potvrdu instalacije
    val confirmLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { }

    // Keyed on pendingConfirm, so the effect runs again each time a new intent is posted; a null
    // value returns at once.
    LaunchedEffect(UpdateState.pendingConfirm) {
        val intent = UpdateState.pendingConfirm ?: return@LaunchedEffect
        // Clearing the intent before launching changes the key to null, so the next run of this
        // effect does nothing and a posted intent is not relaunched by it.
        UpdateState.consumePendingConfirm()
        try {
            confirmLauncher.launch(intent)
        } catch (t: Throwable) {
            // A launch failure is passed to UpdateState.fail instead of escaping the effect.
            UpdateState.fail("Ne mogu da otvorim sistemski dijalog: ${t.message}")
        }
    }

    // Po povratku iz dozvole „install apps” — produži preuzimanje ili zatvori
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The activity result itself is ignored; the install permission is checked again directly
        // after returning from settings.
        if (Updater.canInstall(ctx)) {
            Updater.downloadAndInstall(ctx)
        } else {
            UpdateState.dismiss()
        }
    }

    // This return comes after both launchers and the effect, so they stay remembered while no
    // dialog is shown and their callbacks still run when a result arrives.
    if (phase == UpdateState.Phase.IDLE || phase == UpdateState.Phase.CHECKING) return

    val busy = phase == UpdateState.Phase.DOWNLOADING ||
        phase == UpdateState.Phase.INSTALLING
    // Keyed on busy, so the lambda is rebuilt when busy flips; while busy it does nothing,
    // matching the disabled back-press and outside-click dismissal.
    val onDismiss = remember(busy) { { if (!busy) UpdateState.dismiss() } }

    AlertDialog(
        // Dok traju preuzimanje ili instaliranje, dijalog se ne može zatvoriti.
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = !busy,
            dismissOnClickOutside = !busy),
        title = {
            Text(
                when (phase) {
                    UpdateState.Phase.AVAILABLE -> "Dostupna je nova verzija"
                    UpdateState.Phase.DOWNLOADING -> "Preuzimanje…"
                    UpdateState.Phase.INSTALLING -> "Instaliranje…"
                    UpdateState.Phase.NEED_PERMISSION -> "Potrebna dozvola"
                    UpdateState.Phase.UP_TO_DATE -> "Sve je ažurno"
                    else -> "Greška"
                }
            )
        },
        text = {
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // ERROR and any phase not listed fall to the last branch, which shows
                // UpdateState.error or a fallback text.
                when (phase) {
                    UpdateState.Phase.AVAILABLE -> {
                        manifest?.let {
                            Text("Verzija ${it.versionName} (trenutna 0.1.0)")
                            // A size of zero or less hides this line; 5,242,880 bytes gives
                            // 5,242,880 / 1024 / 1024 = 5.0, shown as "Veličina: 5.0 MB".
                            if (it.sizeBytes > 0) {
                                val mb = it.sizeBytes / 1024.0 / 1024.0
                                Text(
                                    "Veličina: %.1f MB".format(mb),
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            if (it.releaseNotes.isNotBlank()) Text(it.releaseNotes)
                        }
                    }
                    UpdateState.Phase.DOWNLOADING -> {
                        LinearProgressIndicator(
                            progress = { UpdateState.progress },
                            Modifier.fillMaxWidth()
                        )
                        // progress is the same fraction the indicator draws; 0.427 times 100 is
                        // 42.7, which toInt truncates to "42 %".
                        Text("${(UpdateState.progress * 100).toInt()} %")
                    }
                    UpdateState.Phase.INSTALLING ->
                        Text("Potvrdi instalaciju u sistemskom dijalogu.")
                    UpdateState.Phase.NEED_PERMISSION ->
                        Text(
                            "Android traži da dozvoliš instaliranje aplikacija " +
                                "iz Phone Master-a. Dozvola se daje jednom, u " +
                                "sistemskim podešavanjima."
                        )
                    UpdateState.Phase.UP_TO_DATE ->
                        Text("Već imaš najnoviju verziju (0.1.0).")
                    else -> Text(UpdateState.error ?: "Nepoznata greška.")
                }
            }
        },
        confirmButton = {
            when (phase) {
                UpdateState.Phase.AVAILABLE -> TextButton(
                    onClick = { Updater.downloadAndInstall(ctx) }) { Text("Preuzmi") }
                // Launching through permissionLauncher means that returning from settings runs the
                // permission check above.
                UpdateState.Phase.NEED_PERMISSION -> TextButton(
                    onClick = { permissionLauncher.launch(Updater.unknownSourcesIntent(ctx)) })
                    { Text("Otvori podešavanja") }
                UpdateState.Phase.ERROR -> TextButton(
                    onClick = { Updater.checkManually(ctx) }) { Text("Pokušaj ponovo") }
                // Only DOWNLOADING gets a cancel button; the else branch covers UP_TO_DATE and the
                // other remaining phases with a button that dismisses.
                UpdateState.Phase.DOWNLOADING -> TextButton(
                    onClick = { Updater.cancel() }) { Text("Otkaži") }
                else -> TextButton(onClick = { UpdateState.dismiss() }) { Text("U redu") }
            }
        },
        dismissButton = {
            when (phase) {
                // The Column stacks the two AVAILABLE buttons vertically. "Later" only dismisses,
                // while skipCurrent is given the context to act on the offered version.
                UpdateState.Phase.AVAILABLE -> Column {
                    TextButton(onClick = { UpdateState.dismiss() }) { Text("Kasnije") }
                    TextButton(onClick = {
                        Updater.skipCurrent(ctx)
                    }) { Text("Preskoči ovu verziju") }
                }
                // All other phases get no dismiss button.
                UpdateState.Phase.NEED_PERMISSION, UpdateState.Phase.ERROR ->
                    TextButton(onClick = { UpdateState.dismiss() }) { Text("Odustani") }
                else -> {}
            }
        }
    )
}
