/*
 * Posts a weight; the confirmation message and reload happen only when the post succeeds.
 */
package com.quamevia.bio.ui

import com.quamevia.bio.data.ApiClient

suspend fun saveWeight(
    serverUrl: String,
    w: Double,
    onReload: () -> Unit,
    message: (String) -> Unit,
) {
    ApiClient.postWeight(serverUrl, w).onSuccess {
        message("Вес $w кг сохранён")
        onReload()
    }
}
