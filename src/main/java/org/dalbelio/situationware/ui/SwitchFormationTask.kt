/*
 * Asks the hub client to move from formation id old to the id of f.
 */
package org.dalbelio.situationware.ui

import org.dalbelio.situationware.data.Formation
import org.dalbelio.situationware.data.SituationHubClient

internal suspend fun switchFormationTask(client: SituationHubClient, old: Int, f: Formation) {
    client.switchFormation(old, f.id)
}
