package com.obtabex.android

/**
 * Maps every conversation entry to null, so no content type is supplied.
 */
internal class WorkspacePaneEntryNoContentType : Function1<SessionConversationEntryData, Void?> by {
    null
}
