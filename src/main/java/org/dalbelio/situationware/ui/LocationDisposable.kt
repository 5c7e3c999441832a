/*
 * Tears down location tracking when the effect leaves composition. It unregisters the stored
 * location listener from the system LocationManager if that service resolves, and stops the stored
 * hub client if one is set.
 */
package org.dalbelio.situationware.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class LocationDisposable(private val locListenerDelegate: MutableState<android.location.LocationListener?>, private val context: Context, private val hubDelegate: MutableState<org.dalbelio.situationware.data.SituationHubClient?>
) : DisposableEffectResult {
    override fun dispose() {
        val l = locListenerDelegate.value
        if (l != null) {
            (context.getSystemService(Context.LOCATION_SERVICE) as? android.location.LocationManager)?.removeUpdates(l)
        }
        val h = hubDelegate.value
        if (h != null) {
            // Stopping runs on a new thread so dispose does not wait for stop to finish.
            Thread(StopHubRunnable(h)).start()
        }
    }
}
