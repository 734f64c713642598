/*
 * Shuts down the speaker when the Compose effect returning this result is disposed.
 */
package com.xq63.app

import androidx.compose.runtime.DisposableEffectResult

class SpeakerDisposable(private val speaker: Speaker) : DisposableEffectResult {
    override fun dispose() {
        speaker.shutdown()
    }
}
