package com.xq63.app

/** A web source cited by an answer; only https URLs are kept. */
data class Source(val title: String, val url: String)
