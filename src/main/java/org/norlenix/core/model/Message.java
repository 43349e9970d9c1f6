package org.norlenix.core.model;

import java.sql.Timestamp;

/**
 * A stored message conversation.
 */
public class Message {
    /** Time of the last message. */
    public Timestamp timestamp;
}
