package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.AVException;

/**
 * Stand-in for the LeanCloud IM SDK's error: an AVException with code -1.
 */
public class AVIMException extends AVException {

    public AVIMException(String message) {
        super(-1, message);
    }
}
