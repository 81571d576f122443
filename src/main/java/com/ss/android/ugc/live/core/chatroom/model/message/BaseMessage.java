/*
 * Base of all room messages. Each subclass passes its MessageType to the constructor, and every
 * message has a Common header of message and room ids. The socket manager and presenters use that
 * header to filter by room and to de-duplicate.
 */
package com.ss.android.ugc.live.core.chatroom.model.message;

/**
 * A message of a live room's stream, as the room server sends it: a header (ids) and the fields of its
 * type. The type is fixed by the subclass.
 */
public abstract class BaseMessage {

    /** The kinds of room message; "method" in the server's JSON. */
    public enum MessageType {
        CHAT("chat"), GIFT("gift"), DIGG("digg"), MEMBER("member"), SCREEN("screen"), CONTROL("control");

        private final String method;

        MessageType(String method) {
            this.method = method;
        }

        /**
         * Linear lookup by the server's method string; no match, null included, returns null.
         */
        public static MessageType of(String method) {
            for (MessageType type : values()) {
                if (type.method.equals(method)) {
                    return type;
                }
            }
            return null;
        }
    }

    /** The header every message carries. */
    public static class Common {
        public long messageId;
        public long roomId;
    }

    /**
     * Marked transient, so Java serialization leaves it out; the final field is always set by the
     * subclass constructor.
     */
    private final transient MessageType type;
    /**
     * Starts as a header with both ids at 0, which messages built in code then fill in.
     */
    private Common common = new Common();

    protected BaseMessage(MessageType type) {
        this.type = type;
    }

    public MessageType getType() {
        return type;
    }

    public Common getBaseMessage() {
        return common;
    }
}
