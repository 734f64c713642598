package com.xq63.app

/**
 * Asistan içeriğini parçala: çitler arasındaki bloklar CODE, çitin dil adı 'copy' ise
 * COPY parçası olur; çitsiz her şey düz metin (TEXT) olarak kalır, boş TEXT atlanır.
 */
// Çit satırı deseni; 1. grup çitin dil adı.
private val FENCE = Regex("^\\s*```\\s*([\\w+#.-]*)\\s*$")

fun splitSegments(content: String): List<Segment> {
    val out = mutableListOf<Segment>()
    var inCode = false
    var kind = Segment.Kind.TEXT   // açık çitin sınıfı: CODE / COPY
    var lang = ""
    val buf = StringBuilder()
    fun flush() {
        val t = buf.toString().trimEnd('\n')
        if (!(kind == Segment.Kind.TEXT && t.isBlank()))
            out += Segment(kind, if (kind == Segment.Kind.TEXT) t.trim('\n') else t, lang)
        buf.setLength(0)
    }
    for (line in content.replace("\r\n", "\n").split("\n")) {
        val m = FENCE.matchEntire(line)
        when {
            m != null && !inCode -> {            // açma çiti: önceki metni paketle
                flush()
                lang = m.groupValues[1].lowercase()
                kind = if (lang == "copy") Segment.Kind.COPY else Segment.Kind.CODE
                inCode = true
            }
            m != null && inCode -> {             // kapama çiti: bloğu paketle
                flush()
                inCode = false
                kind = Segment.Kind.TEXT
                lang = ""
            }
            else -> buf.appendLine(line)
        }
    }
    flush() // son metin parçası; açık kalan çit de içeriğiyle kapanır
    return out
}

/** Kopyalama için düz metin: TEXT parçaları markdown'dan arındırılır, diğerleri olduğu gibi kalır. */
fun plainForCopy(content: String): String =
    splitSegments(content)
        .joinToString("\n\n") { s ->
            when (s.kind) {
                Segment.Kind.TEXT -> plainMarkdown(s.text)
                Segment.Kind.CODE -> s.text
                Segment.Kind.COPY -> s.text
            }
        }
