/*
 * Names five call phases, beginning with IDLE.
 */
package com.fenlarel.byeolil.mobile

enum class CallPhase { IDLE, STARTING, CONNECTING, LISTENING, RECONNECTING }
