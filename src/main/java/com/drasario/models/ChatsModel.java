package com.drasario.models;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * The chats list: one header (the latest message) per conversation.
 */
public class ChatsModel extends SimpleObservable<ChatsModel> {
    private ArrayList<Message> conversationHeaders = new ArrayList<>();

    public ArrayList<Message> getConversationHeaders() {
        return conversationHeaders;
    }
    /**
     * May be given null (an empty cache); the adapter treats that as no rows.
     */
    public void setConversationHeaders(ArrayList<Message> value) {
        conversationHeaders = value;
        notifyObservers(this);
    }

    /**
     * A deep copy made by serialization; an empty list when there are no headers or the copy fails.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<Message> getConversationHeadersClone() {
        if (conversationHeaders == null) {
            return new ArrayList<>();
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(conversationHeaders);
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(baos.toByteArray()));
            return (ArrayList<Message>) ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }
}
