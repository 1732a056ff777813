/*
 * Each group name maps to a set of strings for that group.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

/**
 * The enrollment groups this install currently belongs to, by group name.
 */
public interface SessionInfo {
    Map<String, Set<String>> getSession();
}
