package com.avoscloud.leanchatlib.model;

/**
 * Stand-in for leanchatlib's conversation kinds: two members make a Single conversation, more a
 * Group.
 */
public enum ConversationType {
    Single, Group
}
