/*
 * Lists the nine ways a call can end.
 */
package com.fenlarel.byeolil.mobile

enum class CallEnd {
    FAMILY, PARENT, MIC, NO_ANSWER, NO_CONNECT, NO_NETWORK, REFUSED, DROPPED, OLD
}
