/*
 * Merges chat history converted from Dialox events with messages the local user sends, and exposes
 * the result as one UI state with loading and thinking flags. Both sources live in separate state
 * flows. A background collector rebuilds a time-sorted list with date separators whenever either
 * source changes. A local message is meant to go through createUserMessage, addUserMessageToFlow
 * and then sendUserMessage, whose callback uses the message id to move its status from SENDING to
 * SENT or ERROR.
 */
package com.ixlalio.umc.grid.compose.viewmodel.chat

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvevik.vera.grid.Grid
import com.galvevik.vera.grid.base.PushCallback
import com.galvevik.vera.grid.dialox.DialoxHistoryEvent
import com.galvevik.vera.grid.error.GridError
import com.ixlalio.umc.grid.compose.utils.TimeUtils
import com.ixlalio.umc.grid.compose.viewmodel.chat.MessageStatus.ERROR
import com.ixlalio.umc.grid.compose.viewmodel.chat.MessageStatus.RECEIVED
import com.ixlalio.umc.grid.compose.viewmodel.chat.MessageStatus.SENDING
import com.ixlalio.umc.grid.compose.viewmodel.chat.MessageStatus.SENT
import com.ixlalio.umca.App
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShomiChatViewModel(app: Application): AndroidViewModel(app) {
    val context: Context = App.appContext

    /**
     * Elements may be null; every reader filters nulls out or skips them by a null-safe id check.
     */
    private val localUserMessagesFlow = MutableStateFlow<List<ShomiMessageUIData?>>(emptyList())
    private val shomiMessagesFlow = MutableStateFlow<List<ShomiMessageUIData?>>(emptyList())
    private val shomiChatListItemsFlow = MutableStateFlow<List<ShomiChatListItem>>(emptyList())

    private val isLoadingFlow = MutableStateFlow(true)
    private val isThinkingFlow = MutableStateFlow(false)

    /**
     * Times are strings, so maxByOrNull picks the lexicographically greatest time, and the value
     * is null while there are no local messages. Eager sharing keeps the value current even with
     * no collector, which getLastMessage relies on.
     */
    val latestMessageStateFlow: StateFlow<ShomiMessageUIData?> =
        localUserMessagesFlow // We want only the local user messages, because we want to show the latest message the user sent
            .map { messages ->
                messages
                    .filterNotNull()
                    .maxByOrNull { it.time }
            }
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * WhileSubscribed(5000) keeps the combine running for five seconds after the last collector
     * leaves; until the first combined value arrives, collectors see a default ShomiChatUiState.
     */
    val uiState: StateFlow<ShomiChatUiState> = combine(
        shomiChatListItemsFlow,
        isLoadingFlow,
        isThinkingFlow
    ) { items, isLoading, isThinking ->
        ShomiChatUiState(
            isLoading = isLoading,
            isThinking = isThinking,
            items = items
        )
    }.stateIn(
        viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = ShomiChatUiState()
    )


    init {
        viewModelScope.launch(Dispatchers.Default) {
            // Every change to either list recomputes the whole chat list. The tie-break sorts
            // false before true, so with equal time strings a SENDING, SENT or ERROR message comes
            // before a RECEIVED one. Messages with empty text are dropped before separators are
            // inserted, so they never cause a separator.
            combine(
                shomiMessagesFlow,
                localUserMessagesFlow
            ) { shomiMsgs, localUserMsgs ->

                (shomiMsgs + localUserMsgs)
                    .filterNotNull()
                    .sortedWith(
                        compareBy<ShomiMessageUIData> { it.time }
                            .thenBy { it.messageStatus == RECEIVED } // User messages appear first when both have same timestamp
                    )
                    .filter { it.message.isNotEmpty() }
                    .map { ShomiChatListItem.MessageItem(it) }
                    .let { insertDateSeparators(it) }

            }.collect { items ->
                // Deduplicate by stable key
                shomiChatListItemsFlow.value =  items.distinctBy { it.stableKey }
            }
        }
    }

    fun onThinkingEvent(isThinking: Boolean) {
        isThinkingFlow.value = isThinking
    }

    /**
     * Appends to the existing history rather than replacing it; a null list counts as empty and
     * still clears the loading flag. Conversion runs on IO and the state writes run on Main.
     */
    fun onShomiHistoryReceived(newShomiHistory: List<DialoxHistoryEvent>?) {
        viewModelScope.launch(Dispatchers.IO) {
            val shomiMessages = (newShomiHistory ?: emptyList()).mapNotNull {
                toShomiUIMessageData(it)
            }

            // Switch to main thread to update state
            withContext(Dispatchers.Main) {
                // Add shomi messages to the flow
                shomiMessagesFlow.value = shomiMessagesFlow.value + shomiMessages

                // Set loading to false after we have history
                isLoadingFlow.value = false
            }

        }
    }

    /**
     * Returns null for events that are neither conversation messages nor summaries, and mapNotNull
     * in the caller drops those.
     */
    private fun toShomiUIMessageData(dialoxHistoryEvent: DialoxHistoryEvent): ShomiMessageUIData? {
        return when {
            dialoxHistoryEvent.isShomiConversationMessageEvent() -> {
                // Any conversation event not from Shomi is taken as the user's own and shown as
                // already SENT.
                val messageStatusUI = when {
                    dialoxHistoryEvent.isShomiMessageEvent() -> RECEIVED
                    else -> MessageStatus.SENT
                }
                // A null text throws a NullPointerException here, which ends the conversion of the
                // whole batch.
                val messageText = when {
                    dialoxHistoryEvent.isShomiMessageEvent() -> dialoxHistoryEvent.shomiMessage.message
                    else -> dialoxHistoryEvent.userMessage.text
                }!!
                val shomiQuickReplies = when {
                    dialoxHistoryEvent.isShomiMessageEvent() -> dialoxHistoryEvent.shomiMessage.quickReply.map {it.title}
                    else -> emptyList()
                }
                // A missing id or time becomes an empty string, and an empty time sorts before
                // every non-empty one.
                ShomiMessageUIData(
                    id = dialoxHistoryEvent.id ?: "",
                    message = messageText,
                    time = dialoxHistoryEvent.time ?: "",
                    isSummary = false,
                    messageStatus = messageStatusUI,
                    quickReplies = shomiQuickReplies
                )
            }

            // A null summary becomes empty text, so the combine step filters that summary out.
            dialoxHistoryEvent.isSummaryTemplate() -> {
                ShomiMessageUIData(
                    id = dialoxHistoryEvent.id ?: "",
                    message = dialoxHistoryEvent.summary ?:"",
                    time = dialoxHistoryEvent.time ?: "",
                    isSummary = true,
                    messageStatus = RECEIVED,
                    quickReplies = emptyList()
                )
            }

            else -> null // skip unknown events
        }

    }

    /**
     * Walks the sorted items and adds a separator whenever the resolved date text differs from the
     * previous one. For example, times on days A, A and B give [Sep A, m1, m2, Sep B, m3].
     */
    private fun insertDateSeparators(
        items: List<ShomiChatListItem>
    ): List<ShomiChatListItem> {

        var lastDate: String? = null

        return buildList {
            // An item with no time hits return@forEach, so it is dropped from the result entirely,
            // not just left without a separator.
            items.forEach { item ->
                val dataItem = when(item) {
                    is ShomiChatListItem.MessageItem -> item.shomiMessageUI?.time
                    else -> null
                } ?: return@forEach


                val date = TimeUtils.resolveDateText(dataItem, context)

                // A null date adds the item without a separator and keeps lastDate unchanged.
                if (date != null && date != lastDate) {
                    add(ShomiChatListItem.DateSeparator(date))
                    lastDate = date
                }

                add(item)
            }
        }
    }

    /**
     * Keeps list order and nulls as they are; every message with a matching id is changed, and an
     * unknown id changes nothing.
     */
    fun updateMessageState(messageId: String, newMessageStatus: MessageStatus) {
        localUserMessagesFlow.update { messages ->
            messages.map {
                if (it?.id == messageId) {
                    it.copy(messageStatus = newMessageStatus)
                } else {
                    it
                }
            }
        }
    }

    /**
     * A new time re-sorts the message in the combined list and may change latestMessageStateFlow.
     */
    fun updateMessageTime(messageId: String, time: String) {
        localUserMessagesFlow.update { messages ->
            messages.map {
                if (it?.id == messageId) {
                    it.copy(time = time)
                } else {
                    it
                }
            }
        }
    }

    fun removeLocalUserMessage(messageId: String) {
        localUserMessagesFlow.update { messages ->
            messages.filter { it?.id != messageId }
        }
    }

    /**
     * Appends to the end; position does not matter because the merged list is sorted by time.
     */
    fun addUserMessageToFlow(userMessage: ShomiMessageUIData) {
        localUserMessagesFlow.value += userMessage
    }

    /**
     * Only local messages are cleared; history received through onShomiHistoryReceived stays.
     */
    fun clearUserMessages() {
        localUserMessagesFlow.value = emptyList()
    }

    /**
     * The random UUID is the key that updateMessageState later uses from the send callback.
     */
    fun createUserMessage(text: String) = ShomiMessageUIData(
        id = UUID.randomUUID().toString(),
        message = text,
        time = TimeUtils.getStringTimeFromCurrentTime(),
        isSummary = false,
        messageStatus = SENDING,
        quickReplies = emptyList()
    )


    fun getLastMessage(): ShomiMessageUIData? = latestMessageStateFlow.value

    /**
     * If dialoxManager is null, nothing is sent and no callback runs, so the message stays
     * SENDING.
     */
    fun sendUserMessage(grid: Grid, userMessage: ShomiMessageUIData) {
        grid.dialoxManager?.sendUserAction(
            userMessage.message,
            object : PushCallback {
                // Thinking turns on only after a successful send; this class does not turn it off
                // on success.
                override fun onSuccess() {
                    // Message sent successfully - show the thinking indicator and mark the message as sent
                    this@ShomiChatViewModel.onThinkingEvent(true)
                    updateMessageState(
                        userMessage.id,
                        SENT
                    )
                }

                // An error clears the thinking flag and marks the message ERROR.
                override fun onError(error: GridError) {
                    // Message failed to send - update the message to show an error
                    this@ShomiChatViewModel.onThinkingEvent(false)
                    updateMessageState(
                        userMessage.id,
                        ERROR
                    )
                }
            }
        )

    }
}
