package com.xq63.app

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Mesajları cihazın yerleşik TTS motoruyla okur.
 * Sesin dili metne ve seçili dile göre seçilir (bkz. [speechLocale]).
 * Uzun mesaj parçalara bölünür; parçalar sırayla tek kuyrukta okunur.
 */
class Speaker(context: Context) {
    private var pending: (() -> Unit)? = null
    private var ready = false

    /** Okunan mesajın anahtarı; okuma bitince, hata olunca ya da durdurulunca null. */
    var playing: String? by mutableStateOf(null)
        private set

    private val tts: TextToSpeech = TextToSpeech(context.applicationContext) { status ->
        ready = status == TextToSpeech.SUCCESS
        if (ready) pending?.invoke()
        pending = null
    }.also {
        it.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) {}
            override fun onDone(id: String?) { if (id != null && id.endsWith("#last")) playing = null }
            @Deprecated("old api") override fun onError(id: String?) { playing = null }
        })
    }

    fun speak(key: String, text: String, lang: Lang, onMissingLang: () -> Unit) {
        // Motor hazır değilse okuma, hazır olunca çalıştırılmak üzere bekletilir.
        val action: () -> Unit = {
            val locale = speechLocale(text, lang)
            val res = tts.setLanguage(locale)
            if (res == TextToSpeech.LANG_MISSING_DATA || res == TextToSpeech.LANG_NOT_SUPPORTED) {
                playing = null
                onMissingLang()
            } else {
                tts.stop()
                val parts = speechChunks(text)
                parts.forEachIndexed { i, part ->
                    tts.speak(part,
                        if (i == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD,
                        null, if (i == parts.lastIndex) "$key#last" else "$key#$i")
                }
                playing = key
            }
        }
        if (ready) action() else pending = action
    }
    fun stop() { tts.stop(); playing = null }
    // Uygulama kapanınca TTS'i bırak.
    fun shutdown() {
        runCatching {
            tts.stop()
            tts.shutdown()
        }
    }
}

/**
 * Sesin yerel ayarı: metinde Arapça harf (U+0600–U+06FF) varsa ya da dil AR ise aynı ayar,
 * TR için kendi ayarı, yoksa ABD İngilizcesi.
 */
fun speechLocale(text: String, lang: Lang): java.util.Locale {
    var arabic = 0
    for (c in text) if (c.code in 0x0600..0x06FF) arabic++
    return when {
        arabic > 0 -> java.util.Locale("ar")
        lang == Lang.TR -> java.util.Locale("tr", "TR")
        lang == Lang.AR -> java.util.Locale("ar")
        else -> java.util.Locale.US
    }
}

/**
 * Metni okunur parçalara böl; her parça en çok [max] + 1 karakter.
 * Boş parçaları almaz.
 */
fun speechChunks(text: String, max: Int = 3000): List<String> {
    val out = mutableListOf<String>()
    var rest = text.trim()
    while (rest.length > max) {
        val cut = rest.lastIndexOfAny(charArrayOf('.', '!', '?', '؟', '\n'), startIndex = max)
            .takeIf { it > max / 3 } ?: max          // sınır bulunamazsa kaba kes
        out += rest.substring(0, cut + 1).trim()
        rest = rest.substring(cut + 1).trim()
    }
    if (rest.isNotEmpty()) out += rest
    return out
}
