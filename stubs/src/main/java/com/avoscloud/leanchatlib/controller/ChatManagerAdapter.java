package com.avoscloud.leanchatlib.controller;

/**
 * Stand-in for leanchatlib's adapter: the app tells the library the names of its users.
 */
public interface ChatManagerAdapter {

    String getUserName(String userId);
}
