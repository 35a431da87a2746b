/*
 * Error with a numeric code; errMsg is also the exception message.
 */
package com.zalsano.general.net

class CustomException(val code: Int, val errMsg: String) : Exception(errMsg)
