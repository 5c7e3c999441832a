package org.dalbelio.situationware.data

// Marker delivered over the situation hub; every field has a default so partial payloads still bind.
data class SharedMarker(
    val id: Int = 0,
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val title: String? = null,
    val notes: String? = null,
    val type: String? = null,
    val iconUrl: String? = null,
    val isLocked: Boolean = false,
    val formationId: Int = 0
)
