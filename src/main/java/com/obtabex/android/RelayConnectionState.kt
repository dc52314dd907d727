/*
 * Four relay connection states as a plain enum without transition rules.
 */
package com.obtabex.android

enum class RelayConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING
}
