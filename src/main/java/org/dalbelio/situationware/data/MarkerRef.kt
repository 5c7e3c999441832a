/*
 * Pairs a marker id with a formation id, both defaulting to zero.
 */
package org.dalbelio.situationware.data

data class MarkerRef(
    val id: Int = 0,
    val formationId: Int = 0,
)
