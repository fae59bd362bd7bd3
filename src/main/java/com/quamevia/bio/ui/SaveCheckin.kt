package com.quamevia.bio.ui

import androidx.compose.runtime.MutableState
import com.quamevia.bio.data.ApiClient

private suspend fun saveCheckin(
    serverUrl: String,
    pain: Int,
    w: Double?,
    onReload: () -> Unit,
    message: MutableState<String>,
) {
    // Weight may be null here; the message and reload run only when the post succeeds.
    ApiClient.postCheckin(serverUrl, pain, w).onSuccess {
        message.value = "Чек-ин пятки ($pain/10) сохранён"
        onReload()
    }
}
