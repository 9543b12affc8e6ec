package com.ellelin.xpress.mosjvm.security;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Enum element for each of the actions relevant to {@link java.io.FilePermission}.
 */
public enum FilePermissionActionType {
    /**
     * One constant for each action name FilePermission reports.
     */
    READ, READLINK, WRITE, DELETE, EXECUTE;

    /**
     * Convert FilePermission getActions() string to {@link FilePermissionActionType} enum.
     * @param actionString getActions() string to convert to {@link FilePermissionActionType} value
     * @throws IllegalArgumentException if action string is unsupported
     */
    public static FilePermissionActionType fromActionString(String actionString) {
        // Matching is exact and case-sensitive, with no whitespace trimming.
        switch (actionString) {
            case "read":
                return READ;
            case "write":
                return WRITE;
            case "execute":
                return EXECUTE;
            case "delete":
                return DELETE;
            case "readlink":
                return READLINK;
            default:
                throw new IllegalArgumentException("Unrecognized action string: "+actionString);
        }
    }

    /**
     * Convert full FilePermission getActions() string to list of {@link FilePermissionActionType} enums
     * @param actionsString comma-separated getActions() string to convert
     * @return the individual queried actions, as an ordered, unmodifiable list (possibly empty)
     * @throws IllegalArgumentException if action string is unsupported
     */
    public static List<FilePermissionActionType> fromActionsString(String actionsString) {
        // E.g. "read,write" gives [READ, WRITE]. An empty string splits to one empty token, which
        // is skipped, giving an empty list.
        final String[] actionStrings = actionsString.split(",");
        final List<FilePermissionActionType> actions = new ArrayList<>(actionStrings.length);
        for (String actionString : actionStrings) {
            if (!actionString.isEmpty()) {
                actions.add(FilePermissionActionType.fromActionString(actionString));
            }
        }
        // Unmodifiable, so a caller that needs to remove actions must copy the list first.
        return Collections.unmodifiableList(actions);
    }
}
