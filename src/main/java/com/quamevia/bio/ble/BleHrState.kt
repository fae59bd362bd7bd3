package com.quamevia.bio.ble

/**
 * Live state of the BLE heart-rate strap; null values are shown as dashes or hidden.
 */
data class BleHrState(
    val bpm: Int? = null,
    val rmssdMs: Int? = null,
    val isConnected: Boolean = false,
    val isScanning: Boolean = false,
    val status: String = "Отключено",
)
