/*
 * Holds one position reading: a Long time, coordinates and accuracy.
 */
package com.fenlarel.byeolil.mobile

data class Fix(
    val at: Long,
    val lat: Double,
    val lon: Double,
    val accuracy: Double,
)
