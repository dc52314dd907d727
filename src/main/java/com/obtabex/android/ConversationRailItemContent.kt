/*
 * Draws one session chip for a lazy-list index. It looks up the session and flags whether it is
 * the selected session and whether it is the working session. It then binds each callback that
 * takes an id to that session's id and passes everything to RailSessionChip. The two flags are
 * checked on their own, so one session can be both selected and working.
 */
package com.obtabex.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ConversationRailItemContent(
  private val items: List<SessionRecord>,
  private val selectedSessionId: String?,
  private val workingSessionId: String?,
  private val copy: UiCopy,
  private val onSelectSession: (String) -> Unit,
  private val canManageSessions: Boolean,
  private val baseOnline: Boolean,
  private val onWakeSession: (String) -> Unit,
  private val onKillSession: (String) -> Unit,
  private val onDeleteSession: (String) -> Unit,
  private val onBlockedAction: () -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val item = items[index]
    val itemSelected = item.id == selectedSessionId
    val itemWorking = item.id == workingSessionId
    // Each bound lambda is remembered against its callback and the item, so it stays the same
    // across recompositions; onBlockedAction takes no id and is passed on as given.
    val onSelectAction = remember(onSelectSession, item) { { onSelectSession(item.id) } }
    val onWakeAction = remember(onWakeSession, item) { { onWakeSession(item.id) } }
    val onKillAction = remember(onKillSession, item) { { onKillSession(item.id) } }
    val onDeleteAction = remember(onDeleteSession, item) { { onDeleteSession(item.id) } }
    RailSessionChip(
      copy,
      item,
      itemSelected,
      itemWorking,
      onSelectAction,
      canManageSessions,
      baseOnline,
      onWakeAction,
      onKillAction,
      onDeleteAction,
      onBlockedAction,
    )
  }
}
