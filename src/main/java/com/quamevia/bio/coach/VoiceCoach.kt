/*
 * Speaks coaching phrases in Russian through Android TextToSpeech, but only after the engine
 * reports success and accepts the Russian locale. announceStep reads out a step and resets the
 * out-of-zone clock. evaluateLiveHr is called with each live heart-rate reading. It speaks a
 * slow-down or speed-up cue only after readings have been out of range for at least 12 seconds and
 * 35 seconds have passed since the last cue. Muting stops current speech and blocks new phrases.
 */
package com.quamevia.bio.coach

import android.content.Context
import android.speech.tts.TextToSpeech
import com.quamevia.bio.data.CoachStepDto
import java.util.Locale

/**
 * Русская озвучка шагов и мягких cues по пульсу (готовыми фразами).
 */
class VoiceCoach(context: Context) {
    private var tts: TextToSpeech? = null
    private var ready = false
    private var muted = false

    private var lastCueAtMs: Long = 0
    private var outOfZoneSinceMs: Long = 0

    init {
        val app = context.applicationContext
        tts = TextToSpeech(app) { status ->
            if (status == TextToSpeech.SUCCESS) {
                val loc = Locale.forLanguageTag("ru-RU")
                val r = tts?.setLanguage(loc)
                // ready stays false if initialization fails or Russian voice data is missing, so
                // speak silently drops every phrase.
                ready = r != TextToSpeech.LANG_MISSING_DATA && r != TextToSpeech.LANG_NOT_SUPPORTED
            }
        }
    }

    fun setMuted(value: Boolean) {
        muted = value
        if (muted) tts?.stop()
    }

    fun speak(text: String) {
        if (muted || !ready) return
        // QUEUE_FLUSH cuts off any phrase still playing, so a new cue replaces rather than follows
        // it.
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "garo_coach_${System.currentTimeMillis()}")
    }

    /** Кратко при смене шага: название и зона ЧСС. */
    fun announceStep(step: CoachStepDto) {
        outOfZoneSinceMs = 0L
        speak("${step.name}. Целевой пульс от ${step.hrMin} до ${step.hrMax}.")
    }

    /**
     * Редкие cues, когда пульс уходит из коридора (после задержки, не чаще интервала).
     */
    fun evaluateLiveHr(bpm: Int?, hrMin: Int, hrMax: Int) {
        if (muted || !ready) {
            outOfZoneSinceMs = 0L
            return
        }
        if (bpm == null) {
            outOfZoneSinceMs = 0L
            return
        }
        val now = System.currentTimeMillis()
        val ok = bpm in hrMin..hrMax
        if (ok) {
            outOfZoneSinceMs = 0L
            return
        }
        // The first out-of-range reading only starts the clock; e.g. out at t=0, a cue is possible
        // at t≥12 s if the 35 s gap has also elapsed.
        if (outOfZoneSinceMs == 0L) {
            outOfZoneSinceMs = now
            return
        }
        if (now - outOfZoneSinceMs < 12_000L) return
        if (now - lastCueAtMs < 35_000L) return
        lastCueAtMs = now
        // Restarting the clock after a cue still leaves the 35 s gap as the binding limit for the
        // next one.
        outOfZoneSinceMs = now
        val msg = when {
            // Above hrMax gives the slow-down phrase; reaching else means bpm is below hrMin.
            bpm > hrMax -> "Притормози, пульс $bpm, цель до $hrMax."
            else -> "Чуть ускорься, пульс $bpm, держи от $hrMin."
        }
        speak(msg)
    }

    fun shutdown() {
        tts?.stop()
        tts?.shutdown()
        tts = null
        ready = false
    }
}
