package com.evlerio.softphone.ui

import androidx.compose.runtime.Composer
import com.evlerio.softphone.data.MobileWorkspace
import com.evlerio.softphone.voice.CallManager

/**
 * Passes the captured home screen arguments, the composer and the change flags on to [recomposeHomeScreenContent].
 */
class RecomposeHomeScreenContentLambda(
  private val tabletLayout: Boolean,
  private val profileApi: String,
  private val workspace: MobileWorkspace?,
  private val displayedRecents: List<CallLogItem>,
  private val displayedMessages: List<MessageItem>,
  private val hasNextRecents: Boolean,
  private val recentsDateFmt: String,
  private val ui: CallManager.Ui,
  private val tab: AppTab,
  private val onTab: (AppTab) -> Unit,
  private val onSearch: (String) -> Unit,
  private val onRefresh: () -> Unit,
  private val onPersistCache: () -> Unit,
  private val onLoadLabels: () -> Unit,
  private val onLoadRecents: () -> Unit,
  private val onLoadOlderRecents: () -> Unit,
  private val onLoadLabelMap: () -> Unit,
  private val onLoadContacts: () -> Unit,
  private val onLoadMessages: () -> Unit,
  private val onCall: (String) -> Unit,
  private val onReply: (MessageItem) -> Unit,
  private val onSendMessage: (String, String) -> Unit,
  private val onSaveContact: (String, String, String) -> Unit,
  private val onRenameLabel: (String, String) -> Unit,
  private val onAssignLabel: (String, String) -> Unit,
  private val onUnassignLabel: (String, String) -> Unit,
  private val onCreateLabel: (String, String, String) -> Unit,
  private val onMarkRead: (String, String) -> Unit,
  private val onDeleteRecent: (String) -> Unit,
  private val onDeleteMessage: (String) -> Unit,
  private val onDeleteContact: (String) -> Unit,
  private val onOpenThread: (String) -> Unit,
  private val onForwardMessage: (String, String) -> Unit,
  private val onEditContact: (String, String, String) -> Unit,
  private val onSaveProfile: (String, String, String, String) -> Unit,
  private val onSaveSipAccount: (String, String, String, String, String) -> Unit,
  private val onSaveServerSettings: (String, String, String, String, String, String) -> Unit,
  private val showDialer: Boolean,
  private val onSelectRecent: (CallLogItem) -> Unit,
  private val onOpenDialerFromChat: () -> Unit,
  private val changedFlags: Int,
  private val changedFlags1: Int,
  private val changedFlags2: Int,
  private val changedFlags3: Int,
) : Function2<Composer?, Int, Unit> {
  // This class captures the same fields, in the same order, as HomeScreenContentLambda, including tab
  // and onSearch, but hands them to recomposeHomeScreenContent. Positions must track that
  // function's parameter list one for one. Adjacent parameters of equal type, such as
  // onAssignLabel and onUnassignLabel or the four Int flag words, would accept a swap without a
  // compile error. The flag words captured at construction come before composer, and the changed
  // argument of this invoke is always last. Neither composer nor changed is checked or altered
  // here.
  override fun invoke(
    composer: Composer?,
    changed: Int,
  ): Unit = recomposeHomeScreenContent(tabletLayout, profileApi, workspace, displayedRecents, displayedMessages, hasNextRecents, recentsDateFmt, ui, tab, onTab, onSearch, onRefresh, onPersistCache, onLoadLabels, onLoadRecents, onLoadOlderRecents, onLoadLabelMap, onLoadContacts, onLoadMessages, onCall, onReply, onSendMessage, onSaveContact, onRenameLabel, onAssignLabel, onUnassignLabel, onCreateLabel, onMarkRead, onDeleteRecent, onDeleteMessage, onDeleteContact, onOpenThread, onForwardMessage, onEditContact, onSaveProfile, onSaveSipAccount, onSaveServerSettings, showDialer, onSelectRecent, onOpenDialerFromChat, changedFlags, changedFlags1, changedFlags2, changedFlags3, composer, changed)
}
