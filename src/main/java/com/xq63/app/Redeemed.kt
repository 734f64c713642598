/*
 * Holds a token, a consent flag and an optional member string as one value.
 */
package com.xq63.app

data class Redeemed(val token: String, val consent: Boolean, val member: String?)
