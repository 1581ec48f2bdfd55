package com.selsadex.tools.endlessscrollingadapter;

/**
 * Describes one retrieval request: its type, how many items to skip, and an optional caller object
 * that is stored and returned unchanged.
 */
public class RetrieveParam
{
    // region Constructor

    public RetrieveParam(final RetrieveType type, final int skip)
    {
        // The two-argument form leaves userState null.
        this(type, skip, null);
    }

    public RetrieveParam(final RetrieveType type, final int skip, final Object userState)
    {
        this.skip = skip;
        this.type = type;
        this.userState = userState;
    }

    // endregion


    // region Variables

    private int skip;
    private RetrieveType type;
    private Object userState;

    // endregion


    // region Getters

    public int getSkip()
    {
        return this.skip;
    }

    public RetrieveType getType()
    {
        return this.type;
    }

    public Object getUserState()
    {
        return this.userState;
    }

    // endregion
}
