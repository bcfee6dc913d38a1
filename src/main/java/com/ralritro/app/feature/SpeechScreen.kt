package com.ralritro.app.feature

import androidx.compose.runtime.Composable
import com.ralritro.app.ui.FeatureScaffold

// Jezici za diktiranje (labela → oznaka jezika)
private val LANGUAGES = listOf("Srpski" to "sr-RS", "English" to "en-US")
/**
 * The title and back handling both come from FeatureScaffold.
 */
@Composable
fun SpeechScreen(onBack: () -> Unit) = FeatureScaffold("Diktiranje", onBack) {
}
