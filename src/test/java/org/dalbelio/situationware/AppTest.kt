package org.dalbelio.situationware

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val stub = Stub()
    @get:Rule val compose = createEmptyComposeRule()

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun startShowsLoginWithoutTokenAndMapWithOne() {
        ActivityScenario.launch(MainActivity::class.java).use { waitForText("Sign in") }
        stub.signIn()
        ActivityScenario.launch(MainActivity::class.java).use { waitForText("Training Ground") }
    }
}
