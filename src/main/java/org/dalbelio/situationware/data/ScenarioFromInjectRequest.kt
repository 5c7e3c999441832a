package org.dalbelio.situationware.data

import kotlinx.serialization.Serializable

/** Saves an inject's text as a new scenario. */
@Serializable
data class ScenarioFromInjectRequest(val text: String)
