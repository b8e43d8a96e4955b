/*
 * Stand-in for the maker's logging library (com.fentanix.util.logging), which cannot be had.
 * Debug detail levels of InternalApplicationLogger, handed on to log4j 1.2 levels.
 */
package com.fentanix.util.logging;

import org.apache.log4j.Level;

/**
 * Detail level of a debug message: LOW for the few messages worth seeing at any debug setting,
 * MEDIUM for the course of an operation and HIGH for fine detail. LOW and MEDIUM log at log4j
 * DEBUG, HIGH at TRACE.
 */
public final class DebugLevel
{
    public static final DebugLevel LOW = new DebugLevel("LOW", Level.DEBUG);
    public static final DebugLevel MEDIUM = new DebugLevel("MEDIUM", Level.DEBUG);
    public static final DebugLevel HIGH = new DebugLevel("HIGH", Level.TRACE);

    private final String name;
    private final Level level;

    private DebugLevel(String name, Level level)
    {
        this.name = name;
        this.level = level;
    }

    Level getLevel()
    {
        return level;
    }

    public String toString()
    {
        return name;
    }
}
