/*
 * Kinds of retrieval; notifyListChanged appends only for LOAD_MORE_UPON_SCROLLING and replaces the
 * list for all other types.
 */
package com.selsadex.tools.endlessscrollingadapter;

public enum RetrieveType
{
    INITIALIZATION,
    SWIPE_REFRESH,
    LOAD_MORE_UPON_SCROLLING,
    USER_TRIGGERED,
}
