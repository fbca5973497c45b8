/*
 * Holds one timestamped position fix, built from a JSON row whose coordinates sit under a nested
 * "value" object.
 */
package com.fenlarel.byeolil.mobile

import org.json.JSONObject

data class LocationSample(
    val at: Long,
    val lat: Double,
    val lon: Double,
    val accuracy: Double,
) {
    companion object {
        fun parse(row: JSONObject?): LocationSample? {
            // A null row or absent "value" gives null, but absent number keys throw instead.
            val value = row?.optJSONObject("value") ?: return null
            return LocationSample(
                at = row.getLong("at"),
                lat = value.getDouble("lat"),
                lon = value.getDouble("lon"),
                accuracy = value.getDouble("accuracy"),
            )
        }
    }
}
