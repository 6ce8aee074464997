package com.drasario.models.messages.conversation;

import com.drasario.models.Message;

import java.util.ArrayList;

/**
 * Result of a send: the conversation as it now stands and the message that was being sent.
 */
public class ObjMessage_SEND_MESSAGE_DONE {
    private ArrayList<Message> conversation;
    private Message messageSending;

    public ObjMessage_SEND_MESSAGE_DONE(ArrayList<Message> conversation, Message messageSending) {
        this.conversation = conversation;
        this.messageSending = messageSending;
    }

    public ArrayList<Message> getConversation() {
        return conversation;
    }

    public Message getMessageSending() {
        return messageSending;
    }
}
