/*
 * Sorts chat rooms by last-message time, newest first, with undated rooms after all dated ones.
 */
package com.galvevik.vera.grid.chatroom;

import com.galvevik.vera.grid.helper.TimeConversionHelper;

import java.util.Comparator;

public class ChatRoomComparator implements Comparator<ChatRoom> {

    @Override
    public int compare(ChatRoom cr1, ChatRoom cr2) {
        if (cr1.getLastMessageCreatedAt() == null && cr2.getLastMessageCreatedAt() == null) {
            return 0;
        } else if (cr1.getLastMessageCreatedAt() == null) {
            return 1;
        } else if (cr2.getLastMessageCreatedAt() == null) {
            return -1;
        } else {
            // Passing cr2 before cr1 reverses the order: cr1 at 1000 ms and cr2 at 2000 ms gives
            // positive, so cr2 sorts first.
            return Long.compare(
                    TimeConversionHelper.parseDateToMillis(cr2.getLastMessageCreatedAt()),
                    TimeConversionHelper.parseDateToMillis(cr1.getLastMessageCreatedAt()));
        }
    }
}
