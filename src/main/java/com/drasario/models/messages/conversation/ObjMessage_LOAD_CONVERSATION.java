/*
 * Mutable holder for one loaded page of a conversation: the messages, whether the end was reached,
 * and a count of new messages.
 */
package com.drasario.models.messages.conversation;

import com.drasario.models.Message;

import java.util.ArrayList;

public class ObjMessage_LOAD_CONVERSATION {
    /**
     * Stored and returned by reference, so changes made through getConversation alter the holder's
     * own list.
     */
    private ArrayList<Message> conversation;
    private boolean didReachEnd;
    /**
     * Not derived from conversation.size(); the holder keeps whatever count the caller supplies,
     * including zero or negative values.
     */
    private int newMessagesCount;

    public ObjMessage_LOAD_CONVERSATION(ArrayList<Message> conversation, boolean didReachEnd, int newMessagesCount) {
        this.conversation = conversation;
        this.didReachEnd = didReachEnd;
        this.newMessagesCount = newMessagesCount;
    }

    public ArrayList<Message> getConversation() {
        return conversation;
    }

    public void setConversation(ArrayList<Message> conversation) {
        this.conversation = conversation;
    }

    public boolean isDidReachEnd() {
        return didReachEnd;
    }

    public void setDidReachEnd(boolean didReachEnd) {
        this.didReachEnd = didReachEnd;
    }

    public int getNewMessagesCount() {
        return newMessagesCount;
    }

    public void setNewMessagesCount(int newMessagesCount) {
        this.newMessagesCount = newMessagesCount;
    }
}
