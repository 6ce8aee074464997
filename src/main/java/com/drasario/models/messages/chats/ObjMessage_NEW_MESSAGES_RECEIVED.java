package com.drasario.models.messages.chats;

import com.drasario.models.Message;

import java.util.ArrayList;
import java.util.Date;

/**
 * New messages pushed to an open conversation, with the server time they were fetched at.
 */
public class ObjMessage_NEW_MESSAGES_RECEIVED {
    private ArrayList<Message> messages;
    private Date dtNow;

    public ObjMessage_NEW_MESSAGES_RECEIVED(ArrayList<Message> messages, Date dtNow) {
        this.messages = messages;
        this.dtNow = dtNow;
    }

    public ArrayList<Message> getMessages() {
        return messages;
    }
}
