/*
 * Outcome of an API call: Ok holds a value and Err holds a short error code.
 */
package com.xq63.app

sealed class ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>()
    data class Err(val code: String) : ApiResult<Nothing>()
}
