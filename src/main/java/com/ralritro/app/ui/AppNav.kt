/*
 * Builds the app's navigation graph and its home screen. AppNav hosts a NavHost that starts at
 * "home" and has one route for connecting plus one per Feature route; each route builds a
 * destination object from the nav controller and calls it with the composable scope and back-stack
 * entry. HomeScreen puts a connection bar above a two-column grid with one tile per Feature, and
 * sends taps to the callbacks its caller passes in. The bar reads the shared Session each time it
 * composes to pick its colour and text.
 */
package com.ralritro.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lan
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.ralritro.app.data.Computer
import com.ralritro.app.data.ComputerStore
import com.ralritro.app.net.ControlClient
import com.ralritro.app.net.Session

private const val CONNECT_ROUTE = "connect"

@Composable
fun AppNav(controller: NavHostController = rememberNavController()) {
    val context = LocalContext.current
    // remember keeps one ComputerStore across recompositions of AppNav. It is built on the
    // application context rather than the current one, and only the connect destination receives
    // it.
    val store = remember { ComputerStore(context.applicationContext) }

    // The start destination is a literal string, so it must keep matching the "home" route
    // registered on the next line or the host will have no start screen.
    NavHost(navController = controller, startDestination = "home") {
        composable("home") { HomeDestination(controller)(this, it) }
        composable(CONNECT_ROUTE) { ConnectDestination(store, controller)(this, it) }
        composable(Feature.MOUSE.route) { MouseDestination(controller)(this, it) }
        composable(Feature.KEYBOARD.route) { KeyboardDestination(controller)(this, it) }
        composable(Feature.MEDIA.route) { MediaDestination(controller)(this, it) }
        composable(Feature.COMMANDS.route) { CommandsDestination(controller)(this, it) }
        composable(Feature.SPEECH.route) { SpeechDestination(controller)(this, it) }
        composable(Feature.SCREEN.route) { ScreenDestination(controller)(this, it) }
    }
}

@Composable
internal fun HomeScreen(onOpen: (Feature) -> Unit, onConnect: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ConnectionBar(onConnect)
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Tiles follow the declaration order of Feature.entries and fill the two fixed columns
            // row by row; for example, six entries would give three rows.
            items(Feature.entries) { f -> FeatureTile(f, onOpen) }
        }
    }
}

@Composable
private fun ConnectionBar(onClick: () -> Unit) {
    // The colour depends only on the state being OPEN, but the connected label also needs an
    // active computer. If the state is OPEN and activeComputer is null, the bar shows the
    // connected colour with the not-connected text.
    val connected = Session.state == ControlClient.State.OPEN
    val active: Computer? = Session.activeComputer
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() },
        color = if (connected) MaterialTheme.colorScheme.primaryContainer
        else MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(Icons.Filled.Lan, contentDescription = null)
            // Inside the Row, fillMaxWidth makes the Box take the width left after the icon and
            // spacing, so the text starts right after the icon.
            Box(modifier = Modifier.fillMaxWidth()) {
                Text(
                    if (connected && active != null) "Povezano: ${active.label}"
                    else "Nije povezano \u2014 dodirni za vezu"
                )
            }
        }
    }
}

/** Pločica jedne funkcije na početnom ekranu; dodir otvara njen ekran. */
@Composable
private fun FeatureTile(feature: Feature, onOpen: (Feature) -> Unit) {
    // The fixed 112.dp height keeps every tile the same size whatever the title length. The click
    // handler is built from the caller's callback and this tile's feature.
    Card(onClick = OpenFeatureAction(onOpen, feature), modifier = Modifier.fillMaxWidth().height(112.dp)) {
        Column(
            modifier = Modifier.fillMaxSize().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The title below already names the tile.
            Icon(feature.icon, contentDescription = null)
            Text(feature.title, style = MaterialTheme.typography.titleMedium)
        }
    }
}
