/*
 * Ties the lifetimes of the heart-rate BLE connection and the voice coach to this composable,
 * releasing both when it leaves composition.
 */
package com.quamevia.bio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import com.quamevia.bio.ble.BleHrManager
import com.quamevia.bio.coach.VoiceCoach

@Composable
fun GaroBioAppDisposable(
    bleManager: BleHrManager,
    voiceCoach: VoiceCoach,
) {
    // The constant Unit key keeps the effect from restarting on recomposition, so cleanup runs
    // once, on disposal.
    DisposableEffect(Unit) {
        onDispose {
            bleManager.disconnect()
            voiceCoach.shutdown()
        }
    }
}
