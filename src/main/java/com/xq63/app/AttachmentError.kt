/*
 * Exception that carries an attachment error code, also used as its message.
 */
package com.xq63.app

class AttachmentError(val code: String) : Exception(code)
