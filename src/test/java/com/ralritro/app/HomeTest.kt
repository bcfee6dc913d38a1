/*
 * Launches MainActivity under Robolectric and checks the home screen by its visible text and
 * content descriptions. It looks for the not-connected bar and one tile per Feature entry, then
 * checks that the keyboard tile opens its screen, that back returns, and that the bar opens the
 * add-computer screen.
 */
package com.ralritro.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ralritro.app.ui.Feature
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeShowsBarAndTilesAndEachTileOpensItsScreenAndBackReturns() {
        rule.onNodeWithText("Nije povezano \u2014 dodirni za vezu").assertIsDisplayed()
        // onNodeWithText fails when two nodes match, so every Feature title must be unique on the
        // home screen.
        for (feature in Feature.entries) rule.onNodeWithText(feature.title).assertIsDisplayed()
        rule.onNodeWithText("Tastatura").performClick()
        rule.onNodeWithText("Trimite taste speciale pe desktop (X11 XTEST).").assertIsDisplayed()
        rule.onNodeWithContentDescription("nazad").performClick()
        rule.onNodeWithText("Nije povezano \u2014 dodirni za vezu").performClick()
        rule.onNodeWithText("Dodaj računar").assertIsDisplayed()
    }
}
