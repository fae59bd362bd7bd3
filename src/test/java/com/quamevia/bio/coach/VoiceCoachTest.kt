/*
 * Drives VoiceCoach against Robolectric's text-to-speech shadow and its system clock. The coach
 * stays silent until a Russian voice is available, then announces a step's title and target range,
 * and cues only when pulse stays out of zone long enough and outside a cooldown since the last
 * cue. Time moves only through later, so every delay is checked to the second.
 */
package com.quamevia.bio.coach

import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quamevia.bio.data.CoachStepDto
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTextToSpeech

// Instrumented, so that the coach's System.currentTimeMillis follows Robolectric's clock.
@RunWith(AndroidJUnit4::class)
@Config(instrumentedPackages = ["com.quamevia.bio.coach"])
class VoiceCoachTest {
    private val coach = VoiceCoach(ApplicationProvider.getApplicationContext())
    /**
     * Must stay below coach: the last TextToSpeech instance exists only once the coach has been
     * constructed.
     */
    private val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    /**
     * The bounds 140 and 155 are the same ones passed to evaluateLiveHr below.
     */
    private val run = CoachStepDto("Бег", 600, 140, 155)

    private fun later(seconds: Long) = ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))

    private fun heard() = tts.spokenTextList.toList()

    @Test
    fun staysSilentWithoutRussianVoice() {
        // The first call comes before init and the second after a successful init with no Russian
        // language added; neither may speak.
        coach.announceStep(run)
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        coach.announceStep(run)
        assertEquals(emptyList<String>(), heard())
    }

    @Test
    fun announcesStepsAndCuesOnlyWhenPulseStaysOutOfZone() {
        ShadowTextToSpeech.addLanguageAvailability(Locale("ru", "RU"))
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        later(60) // the clock starts near zero; no cue has been given yet
        coach.announceStep(run)
        assertEquals(listOf("Бег. Целевой пульс от 140 до 155."), heard())

        // Both bounds are in zone.
        listOf(140, 155, 150).forEach {
            coach.evaluateLiveHr(it, 140, 155)
            later(13)
        }
        assertEquals(1, heard().size)

        // Too high: a cue only after 12 s out of zone.
        coach.evaluateLiveHr(170, 140, 155)
        // 11 s out of zone is still one second short of the 12 s needed.
        later(11)
        coach.evaluateLiveHr(170, 140, 155)
        assertEquals(1, heard().size)
        // The 12th second out of zone produces the cue, which reports the latest reading, 171.
        later(1)
        coach.evaluateLiveHr(171, 140, 155)
        assertEquals("Притормози, пульс 171, цель до 155.", tts.lastSpokenText)

        // Too low: no new cue within 35 s of the last one.
        later(13)
        // Only 13 s after the last cue, and this low reading has just started.
        coach.evaluateLiveHr(120, 140, 155)
        assertEquals(2, heard().size)
        // 13 + 22 = 35 s since the last cue, so the low cue is now allowed.
        later(22)
        coach.evaluateLiveHr(120, 140, 155)
        assertEquals("Чуть ускорься, пульс 120, держи от 140.", tts.lastSpokenText)

        // While muted, neither the step announcement nor a long out-of-zone run adds speech, so
        // the count stays at 3.
        coach.setMuted(true)
        coach.announceStep(run)
        later(60)
        coach.evaluateLiveHr(190, 140, 155)
        later(13)
        coach.evaluateLiveHr(190, 140, 155)
        assertEquals(3, heard().size)
    }
}
