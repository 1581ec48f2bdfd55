/*
 * Selects how GetQATask sorts questions: by creation time or by follow count.
 */
package com.selsadex.cloud.tasks;

@Deprecated
public enum GetQAOrder {
    NEWEST,
    HOTEST;
}
