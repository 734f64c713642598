/*
 * Three stream event kinds: a text piece, a data-free reset, a status string.
 */
package com.xq63.app

sealed class StreamEvent {
    data class Delta(val text: String) : StreamEvent()
    object Reset : StreamEvent()
    data class Status(val what: String) : StreamEvent()
}
