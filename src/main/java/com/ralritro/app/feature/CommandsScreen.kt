package com.ralritro.app.feature

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ralritro.app.ui.FeatureScaffold

/**
 * Title and onBack go to FeatureScaffold; the body is one fixed text with no state.
 */
@Composable
fun CommandsScreen(onBack: () -> Unit) = FeatureScaffold("Komande", onBack) {
    Text(
        "Shizuku's own command surface: the start.sh patches, Universal Android Debloater, and the " +
            "binary overlay (skl_scl). UAD's package list is fetched from its public GitHub repo, so the " +
            "device still needs internet for it.",
    )
}
