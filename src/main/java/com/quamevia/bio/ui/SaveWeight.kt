package com.quamevia.bio.ui

import androidx.compose.runtime.MutableState
import com.quamevia.bio.data.ApiClient

private suspend fun saveWeight(
    serverUrl: String,
    w: Double,
    onReload: () -> Unit,
    message: MutableState<String>,
) {
    // The message and reload happen only on success; a failed post leaves both untouched.
    ApiClient.postWeight(serverUrl, w).onSuccess {
        message.value = "Вес $w кг сохранён"
        onReload()
    }
}
