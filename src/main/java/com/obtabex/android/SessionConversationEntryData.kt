/*
 * Holds one line of a session conversation and the speaker who said it.
 */
package com.obtabex.android

data class SessionConversationEntryData(
    val speaker: SessionSpeaker,
    val text: String,
)
