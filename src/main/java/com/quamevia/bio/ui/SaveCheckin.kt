/*
 * Posts a pain check-in with an optional weight; the message and reload happen only when the post
 * succeeds.
 */
package com.quamevia.bio.ui

import com.quamevia.bio.data.ApiClient

suspend fun savePain(
    serverUrl: String,
    pain: Int,
    w: Double?,
    onReload: () -> Unit,
    message: (String) -> Unit,
) {
    ApiClient.postCheckin(serverUrl, pain, w).onSuccess {
        message("Чек-ин пятки ($pain/10) сохранён")
        onReload()
    }
}
