package com.xq63.app

/** One block of a [FileSpec]: heading, paragraph, bullet or table (its [rows] of cells). */
data class FileBlock(val type: String, val text: String, val rows: List<List<String>> = emptyList())
