/*
 * Starts the app's Compose UI on a shared Backend and routes between screens through one state
 * value. The activity gets the Backend from the application object and passes it to AppRoot, which
 * starts on Loading. A one-time effect loads the backend and then picks Map or Login from the
 * login state. A second effect sends a page-view path whenever that value changes. Every screen
 * receives the same Backend plus callbacks that only reassign the value, so Map acts as the hub
 * the other screens return to.
 */
package org.dalbelio.situationware

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import org.dalbelio.situationware.data.Backend
import org.dalbelio.situationware.ui.ChatScreen
import org.dalbelio.situationware.ui.ExerciseScreen
import org.dalbelio.situationware.ui.LoginScreen
import org.dalbelio.situationware.ui.MapScreen
import org.dalbelio.situationware.ui.ResourcesScreen

// Shows AppRoot with the process-wide Backend of SituationWareApp.
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException unless the running Application is a SituationWareApp.
        val backend = (application as SituationWareApp).backend
        setContent { AppRoot(backend) }
    }
}

// Root composable. Holds the current screen in remember state.
// No navigation library — screen transitions are single state writes.
@Composable
private fun AppRoot(backend: Backend) {
    var screen by remember { mutableStateOf<Screen>(Screen.Loading) }

    // Keyed on Unit, so it runs once while AppRoot stays in composition, and the screen stays on
    // Loading until load() returns.
    LaunchedEffect(Unit) {
        backend.load()
        screen = if (backend.isLoggedIn()) Screen.Map else Screen.Login
        if (backend.isLoggedIn()) {
            // The screen is chosen before this flush, so Map is not held back by it, and any
            // exception from flushQueue is swallowed without changing navigation.
            try { backend.flushQueue() } catch (_: Exception) {}
        }
    }

    // Fire a page-view event on every screen change.
    LaunchedEffect(screen) {
        // Loading yields null, so the blank startup frame sends no page view; switching from Map
        // to Chat, for example, sends "/chat".
        val path = when (screen) {
            Screen.Loading   -> null
            Screen.Login     -> "/login"
            Screen.Map       -> "/map"
            Screen.Chat      -> "/chat"
            Screen.Exercise  -> "/exercise"
            Screen.Resources -> "/resources"
        }
        if (path != null) Analytics.page(path)
    }

    when (screen) {
        Screen.Loading -> {
            // Blank frame while the backend loads
        }

        Screen.Login -> {
            LoginScreen(
                backend     = backend,
                onReturning = {
                    Analytics.event("login_success", "auth")
                    screen = Screen.Map
                },
            )
        }

        Screen.Map -> {
            MapScreen(
                backend      = backend,
                onLogout     = { screen = Screen.Login },
                onOpenChat   = { screen = Screen.Chat },
                onOpenExercise = { screen = Screen.Exercise },
                onOpenResources = { screen = Screen.Resources },
            )
        }

        Screen.Chat -> {
            ChatScreen(
                backend = backend,
                onBack  = { screen = Screen.Map },
            )
        }

        Screen.Exercise -> {
            ExerciseScreen(
                backend = backend,
                onBack  = { screen = Screen.Map },
            )
        }

        Screen.Resources -> {
            ResourcesScreen(
                backend = backend,
                onBack  = { screen = Screen.Map },
            )
        }
    }
}
