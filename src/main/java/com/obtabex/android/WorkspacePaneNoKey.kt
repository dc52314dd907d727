package com.obtabex.android

/**
 * Maps every conversation entry to null, so no key is supplied.
 */
private class WorkspacePaneNoKey : Function1<SessionConversationEntryData, Void?> by {
    null
}
