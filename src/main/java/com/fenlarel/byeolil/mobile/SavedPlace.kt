package com.fenlarel.byeolil.mobile

import org.json.JSONObject

/** Lugar salvo: nome, centro e raio. */
data class SavedPlace(
    val id: String,
    val name: String,
    val lat: Double,
    val lon: Double,
    val radius: Int,
) {
    /**
     * The zero at and accuracy only fill fields, so the center can be passed to distanceMeters.
     */
    val center get() = LocationSample(at = 0, lat = lat, lon = lon, accuracy = 0.0)

    companion object {
        /** Lança JSONException se faltar id, nome, lat, lon ou radius. */
        fun parse(row: JSONObject) = SavedPlace(
            row.getString("id"), row.getString("name"),
            row.getDouble("lat"), row.getDouble("lon"), row.getInt("radius"),
        )
    }
}
