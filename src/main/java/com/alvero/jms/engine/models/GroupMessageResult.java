/*
 * Immutable outcome of sending one message group. Three factories fill success, error, the id list
 * and the message count consistently, and Lombok generates the builder, getters, equals and
 * hashCode.
 */
package com.alvero.jms.engine.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a group message operation
 */
@lombok.Data
@lombok.Builder
public class GroupMessageResult {
    private final String groupId;
    private final List<String> messageIds;
    private final int totalMessages;
    private final boolean success;
    private final String error;

    /**
     * totalMessages is the size of the given list, so a null list throws NullPointerException.
     */
    public static GroupMessageResult success(String groupId, List<String> messageIds) {
        return GroupMessageResult.builder()
                .groupId(groupId)
                .messageIds(messageIds)
                .totalMessages(messageIds.size())
                .success(true)
                .error(null)
                .build();
    }

    public static GroupMessageResult failure(String groupId, String error) {
        return GroupMessageResult.builder()
                .groupId(groupId)
                .messageIds(new ArrayList<>())
                .totalMessages(0)
                .success(false)
                .error(error)
                .build();
    }

    /**
     * totalMessages holds the expected count, not the sent count: 3 ids out of 5 expected gives
     * three messageIds, totalMessages 5 and success false.
     */
    public static GroupMessageResult partialSuccess(String groupId, List<String> messageIds, int totalExpected, String error) {
        return GroupMessageResult.builder()
                .groupId(groupId)
                .messageIds(messageIds)
                .totalMessages(totalExpected)
                .success(false)
                .error(error)
                .build();
    }
}
