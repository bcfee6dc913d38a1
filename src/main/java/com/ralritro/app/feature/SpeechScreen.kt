/*
 * Lets the user choose a dictation language with chips and starts the recognizer from a button. It
 * forwards the recognizer's first candidate to the control session as text. The chips write the
 * language tag, and the button reads it only when it builds the intent, so a change applies on the
 * next launch. The result callback and the launch failure both report through the one status line
 * under the button. Cancelled, empty and blank results change only that line.
 */
package com.ralritro.app.feature

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralritro.app.net.Session
import com.ralritro.app.ui.FeatureScaffold

// Jezici za diktiranje (labela → oznaka jezika)
private val LANGUAGES = listOf("Srpski" to "sr-RS", "English" to "en-US")
/**
 * The title and back handling both come from FeatureScaffold. The system speech recognizer runs
 * in the chosen language, and its best result goes to the desktop as typed text.
 */
@Composable
fun SpeechScreen(onBack: () -> Unit) = FeatureScaffold("Diktiranje", onBack) {
    // Starts as the first entry's tag, sr-RS, and holds the tag rather than the label.
    var language by remember { mutableStateOf(LANGUAGES.first().second) }
    // This status text is remembered across recompositions. The result callback and the launch
    // error path overwrite it.
    var status by remember { mutableStateOf("Izaberi jezik i dodirni mikrofon.") }
    // The callback runs when the recognizer activity returns. It takes only the first entry of
    // EXTRA_RESULTS and ignores the rest.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val text = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        // Any result code other than RESULT_OK, missing extras, an empty list or a whitespace-only
        // phrase all end up here.
        if (result.resultCode != Activity.RESULT_OK || text.isNullOrBlank()) {
            status = "Ništa nije prepoznato."
        } else {
            // The send is skipped when Session.control is null, but the status below is still set.
            Session.control?.text(text)
            status = "Poslato: $text"
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each pair becomes one chip. A chip is selected when its tag equals the current language.
        LANGUAGES.forEach { (label, tag) ->
            FilterChip(selected = language == tag, onClick = { language = tag }, label = { Text(label) })
        }
    }
    Spacer(Modifier.height(12.dp))
    Button(
        onClick = {
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
            try {
                // Throws ActivityNotFoundException when no activity handles
                // ACTION_RECOGNIZE_SPEECH, and the catch turns that into a status message instead
                // of a crash.
                launcher.launch(intent)
            } catch (e: ActivityNotFoundException) {
                status = "Prepoznavanje govora nije dostupno na ovom uređaju."
            }
        },
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The icon has no content description because the Text beside it labels the button.
        Icon(Icons.Filled.Mic, contentDescription = null)
        Text("Diktiraj")
    }
    Spacer(Modifier.height(12.dp))
    // Shows the latest of the initial hint, the result or the launch error.
    Text(status)
}
