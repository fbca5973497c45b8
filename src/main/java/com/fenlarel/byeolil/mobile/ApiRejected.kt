/*
 * Exception for non-2xx replies: status, error-field flag, message, retry delay in milliseconds.
 */
package com.fenlarel.byeolil.mobile

class ApiRejected(
    val code: Int,
    val answered: Boolean,
    message: String,
    val retryAfter: Long? = null,
) : IllegalStateException(message)
