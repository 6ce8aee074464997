package com.drasario.models.messages.conversation;

/**
 * A message to send: its value and type ("text", "photo", "videop", "locat", "sendprivates").
 */
public class ObjMessage_SEND_MESSAGE {
    private String value;
    private String type;

    public ObjMessage_SEND_MESSAGE(String value, String type) {
        this.value = value;
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
