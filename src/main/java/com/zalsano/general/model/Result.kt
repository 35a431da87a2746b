/*
 * Repository outcome: Success carries data, and Error carries a CustomException with a code and
 * message.
 */
package com.zalsano.general.model

import com.zalsano.general.net.CustomException

/** Outcome of a repository call. */
sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()
    data class Error(val exception: CustomException) : Result<Nothing>()
}
