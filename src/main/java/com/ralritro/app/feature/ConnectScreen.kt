/*
 * Lists the saved computers and drives connecting to them from one Compose screen. ConnectScreen
 * collects the store's computers, reads connection status straight from Session, and keeps five
 * remembered values that each open one dialog: add, edit, password, public key or logs. A dialog
 * closes by clearing its own value before any store write or connection is launched in the
 * screen's coroutine scope, so it leaves the screen while that work runs. ComputerCard draws one
 * entry and hands its taps back as callbacks, while ComputerDialog and PasswordDialog keep their
 * own field state and return a finished value through onSave or onConfirm.
 */
package com.ralritro.app.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.ralritro.app.data.AuthType
import com.ralritro.app.data.Computer
import com.ralritro.app.data.ComputerStore
import com.ralritro.app.net.Session
import com.ralritro.app.ui.FeatureScaffold
import com.ralritro.app.ui.LogsDialog
import kotlinx.coroutines.launch

/** Računari: spisak, dodavanje i izmena, povezivanje, ključ i stanje veze. */
@Composable
fun ConnectScreen(store: ComputerStore, onBack: () -> Unit) {
    // Starts as an empty list, so no cards show until the store's flow emits. The State object
    // itself, not its value, is handed to the handlers below, so they hold something that keeps
    // updating as the store emits.
    val computers = store.computers.collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Each of these five values opens one dialog below while it is true or non-null; setting it
    // back to false or null is the only way that dialog leaves composition.
    val showAdd = remember { mutableStateOf(false) }
    val showLogs = remember { mutableStateOf(false) }
    // The same ComputerDialog serves adding and editing, so a non-null value here means edit,
    // while showAdd opens the dialog with no computer.
    val editing = remember { mutableStateOf<Computer?>(null) }
    val passwordFor = remember { mutableStateOf<Computer?>(null) }
    // The string is both the text shown in the key dialog and the text the copy button gets.
    val pubKeyText = remember { mutableStateOf<String?>(null) }

    FeatureScaffold(
        title = "Računari",
        onBack = onBack,
        actions = {
            ConnectScreenLogsButton(showLogs)
            IconButton(onClick = CheckForUpdatesAction(context)) {
                Icon(Icons.Filled.SystemUpdate, contentDescription = "Proveri ažuriranja")
            }
        },
    ) { mod ->
        Text("Stanje: ${Session.state.name}" + (Session.activeComputer?.let { " (${it.label})" } ?: ""))
        Session.lastError?.let { Text("Greška: $it", color = MaterialTheme.colorScheme.error) }
        // Disconnect and the two key buttons exist only while Session reports a connection; the
        // keyInstall line under them shows whatever status string Session holds and disappears
        // when it is null.
        if (Session.isConnected) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = DisconnectAction) { Text("Prekini") }
                OutlinedButton(onClick = KeyInstallAction(scope, store, computers)) { Text("Instaliraj ključ") }
                OutlinedButton(onClick = SaveActiveComputer(scope, store, computers)) { Text("Prijava ključem") }
            }
            Session.keyInstall?.let { Text(it) }
        }
        Button(onClick = ShowAddAction(showAdd), modifier = Modifier.padding(vertical = 8.dp)) { Text("Dodaj računar") }
        // Gets the scaffold's fill-size modifier, so the list takes the room left under the status
        // lines and the add button; ConnectScreenItems receives every dialog state a card may need
        // to set.
        LazyColumn(mod, verticalArrangement = Arrangement.spacedBy(8.dp),
            content = ConnectScreenItems(computers, scope, passwordFor, editing, pubKeyText, store))
    }

    // showAdd is cleared before the save is launched, so the dialog leaves at once while
    // upsertComputer runs in the screen's scope with the collected list.
    if (showAdd.value) {
        ComputerDialog(null, onDismiss = { showAdd.value = false }) { c ->
            showAdd.value = false
            scope.launch { upsertComputer(store, c, computers) }
        }
    }
    // Passing the existing computer prefills the fields and switches the title to an edit; saving
    // goes through upsertComputerAfterEdit rather than the add path.
    editing.value?.let { existing ->
        ComputerDialog(existing, onDismiss = { editing.value = null }) { c ->
            editing.value = null
            scope.launch { upsertComputerAfterEdit(store, c, computers) }
        }
    }
    // The computer is captured by the lambda before passwordFor is cleared, so the launched
    // connection still knows which entry to use after the state goes back to null.
    passwordFor.value?.let { computer ->
        PasswordDialog(computer, onDismiss = { passwordFor.value = null }) { pwd ->
            passwordFor.value = null
            scope.launch { connectWithPassword(computer, pwd) }
        }
    }
    // One close lambda serves the dismiss request, the close button and the copy action.
    pubKeyText.value?.let { key ->
        val close = { pubKeyText.value = null }
        AlertDialog(
            onDismissRequest = close,
            title = { Text("Javni ključ") },
            text = { SelectionContainer { Text(key, style = MaterialTheme.typography.bodySmall) } },
            confirmButton = { TextButton(onClick = CopyKeyAction(clipboard, key, close)) { Text("Kopiraj") } },
            dismissButton = { TextButton(onClick = close) { Text("Zatvori") } },
        )
    }
    if (showLogs.value) LogsDialog(onDismiss = { showLogs.value = false })
}

/**
 * Jedan računar: naziv, korisnik@host, dugme za vezu i izmena, ključ, brisanje. The editor is
 * the screen's (onEdit); onEditSaved is for callers whose card saves an edit itself.
 */
@Composable
internal fun ComputerCard(
    c: Computer,
    onConnect: () -> Unit,
    onPubKey: () -> Unit,
    onEdit: (Computer) -> Unit,
    onDelete: (Computer) -> Unit,
    onEditSaved: (Computer) -> Unit = {},
) {
    // Edit and delete pass this card's computer back, while onConnect and onPubKey take no
    // argument, so the caller must bind them to the entry itself.
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(c.label, style = MaterialTheme.typography.titleMedium)
            Text("${c.username}@${c.host}:${c.sshPort} · ${c.authType}", style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Compares ids rather than whole records, so an edited copy of the active
                // computer, with a new label but the same id, still counts as active.
                Button(onClick = onConnect) { ConnectButtonLabel(Session.activeComputer?.id == c.id) }
                IconButton(onClick = { onEdit(c) }) { Icon(Icons.Filled.Edit, contentDescription = "Izmeni") }
                // Only key-login computers have a key to show, so password entries get no key
                // button.
                if (c.authType == AuthType.KEY) {
                    IconButton(onClick = onPubKey) { Icon(Icons.Filled.Key, contentDescription = "Javni ključ") }
                }
                IconButton(onClick = { onDelete(c) }) { Icon(Icons.Filled.Delete, contentDescription = "Obriši") }
            }
        }
    }
}

/** Dodavanje (existing == null) ili izmena računara. */
@Composable
private fun ComputerDialog(existing: Computer?, onDismiss: () -> Unit, onSave: (Computer) -> Unit) {
    // remember has no key, so existing is read only when the dialog first enters composition;
    // typed text then survives recomposition, and because the screen removes the dialog on close,
    // each open starts again from its computer.
    val label = remember { mutableStateOf(existing?.label ?: "") }
    val host = remember { mutableStateOf(existing?.host ?: "") }
    // Ports are kept as text so a field can be empty or half-typed; a new computer starts with 22
    // for SSH and 8765 for the agent.
    val sshPort = remember { mutableStateOf((existing?.sshPort ?: 22).toString()) }
    val username = remember { mutableStateOf(existing?.username ?: "") }
    val agentPort = remember { mutableStateOf((existing?.agentPort ?: 8765).toString()) }
    // A new computer starts with key login selected.
    val authType = remember { mutableStateOf(existing?.authType ?: AuthType.KEY) }
    // Save receives existing and the state holders themselves rather than their current text,
    // while dismiss only calls onDismiss, so cancelling drops every edit.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (existing == null) "Novi računar" else "Izmena računara") },
        text = {
            // Scrolls, so that the login chips stay reachable on a short screen.
            Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Each field's visible label is also the text the UI tests use to find it.
                Field("Naziv", label, LabelChangeHandler(label))
                Field("Host", host, HostChangeHandler(host))
                Field("SSH port", sshPort, SshPortChangeHandler(sshPort), KeyboardType.Number)
                Field("Korisnik", username, UsernameChangeHandler(username))
                Field("Port agenta", agentPort, AgentPortChangeHandler(agentPort), KeyboardType.Number)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The chips behave as a pair: both compare the single authType value against
                    // their own option, so exactly one is selected at any time.
                    FilterChip(authType.value == AuthType.KEY, SelectKeyAuthAction(authType), { Text("Ključ") })
                    FilterChip(authType.value == AuthType.PASSWORD, SelectPasswordAuthAction(authType), { Text("Lozinka") })
                }
            }
        },
        confirmButton = {
            TextButton(onClick = ComputerSaveAction(existing, onSave, authType, label, host, sshPort, username, agentPort)) {
                Text("Sačuvaj")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Otkaži") } },
    )
}

/**
 * The field shows value's text and passes each edit to onChange instead of writing value itself,
 * so what appears is whatever the handler stores; type only picks the keyboard and filters
 * nothing.
 */
@Composable
private fun Field(name: String, value: MutableState<String>, onChange: (String) -> Unit, type: KeyboardType = KeyboardType.Text) {
    OutlinedTextField(value.value, onChange, label = { Text(name) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = type))
}

@Composable
private fun PasswordDialog(computer: Computer, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // Starts empty each time the dialog enters composition, is masked while typed, and leaves the
    // dialog only through PasswordConfirmAction.
    val password = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Lozinka za ${computer.username}@${computer.host}") },
        text = {
            OutlinedTextField(password.value, PasswordChangeAction(password), label = { Text("Lozinka") },
                singleLine = true, visualTransformation = PasswordVisualTransformation())
        },
        confirmButton = { TextButton(onClick = PasswordConfirmAction(onConfirm, password)) { Text("Poveži") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Otkaži") } },
    )
}
