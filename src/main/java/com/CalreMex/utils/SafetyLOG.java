package com.CalreMex.utils;

/**
 *	Switch for LOG statements
 */

public class SafetyLOG 
{
    /**
     * Gates every Log.d call wrapped in if (SafetyLOG.LOG).
     */
    public static final boolean LOG = true;
}
