/*
 * File-private record of an incident's cause, stage, two times and alarm flag.
 */
package com.fenlarel.byeolil.mobile

private data class Incident(
    val cause: String,
    val stage: String,
    val started: Long,
    val updated: Long,
    val alarmed: Boolean,
)
