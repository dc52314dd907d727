package com.obtabex.android

/**
 * Maps every conversation entry to null, so no key is supplied.
 */
internal class WorkspacePaneNoKey : Function1<SessionConversationEntryData, Void?> by {
    null
}
