/*
 * Wraps a hub client's stop call so it can run on its own thread.
 */
package org.dalbelio.situationware.ui

import org.dalbelio.situationware.data.SituationHubClient

internal class StopHubRunnable(private val h: SituationHubClient) : Runnable {
    override fun run() {
        h.stop()
    }
}
