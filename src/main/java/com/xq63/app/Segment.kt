package com.xq63.app

/**
 * Bir asistan mesajının parçası.
 *
 *  - TEXT → çit dışındaki düz Markdown metni.
 *  - CODE → çit içinde gelen blok.
 *  - COPY → dil adı 'copy' olan çit içinde gelen blok.
 *
 * lang, parçanın geldiği çitin dil adıdır (TEXT için boş).
 */
data class Segment(val kind: Kind, val text: String, val lang: String = "") {
    enum class Kind { TEXT, CODE, COPY }
}
