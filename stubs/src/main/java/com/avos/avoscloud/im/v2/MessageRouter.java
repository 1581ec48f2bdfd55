package com.avos.avoscloud.im.v2;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in for the LeanCloud IM SDK: the in-process message server. It keeps every
 * conversation (its members, its messages and each member's unread count) in memory, knows which
 * clients are open, and hands new messages and invitations to the open clients of the other
 * members through AVIMMessageManager. Callbacks run on the main looper.
 */
final class MessageRouter {

    /** Runs the callback on the main looper. */
    static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    static final class Record {
        final String id;
        final List<String> members;
        final List<AVIMMessage> messages = new ArrayList<>();
        final Map<String, Integer> unread = new HashMap<>();
        long updatedAt;

        Record(String id, List<String> members, long createdAt) {
            this.id = id;
            this.members = Collections.unmodifiableList(members);
            this.updatedAt = createdAt;
        }
    }

    private static final List<Record> CONVERSATIONS = new ArrayList<>();
    private static final Set<String> OPEN_CLIENTS = new HashSet<>();
    private static int lastId;

    private MessageRouter() {
    }

    static synchronized void open(String clientId) {
        OPEN_CLIENTS.add(clientId);
    }

    static synchronized boolean isOpen(String clientId) {
        return OPEN_CLIENTS.contains(clientId);
    }

    /** A new conversation of the creator and the given members; the others are invited. */
    static Record create(String creator, List<String> members) {
        Record record;
        List<String> invited = new ArrayList<>();
        synchronized (MessageRouter.class) {
            Set<String> all = new LinkedHashSet<>();
            all.add(creator);
            all.addAll(members);
            record = new Record("conv" + (++lastId), new ArrayList<>(all), System.currentTimeMillis());
            CONVERSATIONS.add(record);
            for (String member : record.members) {
                if (!member.equals(creator) && OPEN_CLIENTS.contains(member)) {
                    invited.add(member);
                }
            }
        }
        for (String member : invited) {
            AVIMMessageManager.deliverInvitation(AVIMClient.getInstance(member), record, creator);
        }
        return record;
    }

    /** The member's conversations, the latest active first. */
    static synchronized List<Record> conversationsOf(String clientId) {
        List<Record> mine = new ArrayList<>();
        for (Record record : CONVERSATIONS) {
            if (record.members.contains(clientId)) {
                mine.add(record);
            }
        }
        Collections.sort(mine, new Comparator<Record>() {
            @Override
            public int compare(Record a, Record b) {
                return Long.compare(b.updatedAt, a.updatedAt);
            }
        });
        return mine;
    }

    /** Stores the message, counts it unread for the other members and hands it to them. */
    static void send(String from, Record record, AVIMMessage message) {
        List<String> receivers = new ArrayList<>();
        synchronized (MessageRouter.class) {
            message.from = from;
            message.conversationId = record.id;
            message.timestamp = Math.max(System.currentTimeMillis(), record.updatedAt + 1);
            record.updatedAt = message.timestamp;
            record.messages.add(message);
            for (String member : record.members) {
                if (!member.equals(from)) {
                    record.unread.put(member, unreadCount(record, member) + 1);
                    if (OPEN_CLIENTS.contains(member)) {
                        receivers.add(member);
                    }
                }
            }
        }
        for (String member : receivers) {
            AVIMMessageManager.deliverMessage(AVIMClient.getInstance(member), record, message);
        }
    }

    /** The last messages, oldest first; the member has then read the conversation. */
    static synchronized List<AVIMMessage> read(String clientId, Record record, int limit) {
        List<AVIMMessage> all = record.messages;
        record.unread.remove(clientId);
        return new ArrayList<>(all.subList(Math.max(0, all.size() - limit), all.size()));
    }

    static synchronized AVIMMessage lastMessage(Record record) {
        return record.messages.isEmpty() ? null : record.messages.get(record.messages.size() - 1);
    }

    static synchronized int unreadCount(Record record, String clientId) {
        Integer count = record.unread.get(clientId);
        return count == null ? 0 : count;
    }
}
