/*
 * The five states a mobile panel can be in.
 */
package com.obtabex.android

enum class MobilePanelLifecycle {
    Loaded,
    NotLoaded,
    Loading,
    Error,
    Unavailable,
}
