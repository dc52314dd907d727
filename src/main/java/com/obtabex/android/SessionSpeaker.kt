/*
 * Enum of three speaker values with no fields or behavior of its own.
 */
package com.obtabex.android

enum class SessionSpeaker {
    User,
    Assistant,
    System
}
