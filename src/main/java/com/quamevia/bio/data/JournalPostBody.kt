package com.quamevia.bio.data

import kotlinx.serialization.Serializable

/** Journal post body: the selected tags. */
@Serializable
data class JournalPostBody(val tags: List<String>)
