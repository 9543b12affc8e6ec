/*
 * A SecurityException that records the path whose access was refused and the paths tried for it.
 * getMessage names the requested path once, then lists the other tried paths, deduplicated and
 * sorted.
 */
package com.ellelin.xpress.mosjvm.security;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

public class MoselFileAccessDeniedException extends SecurityException {

    private final String pathRequested;
    private final Collection<String> pathsTried;

    public MoselFileAccessDeniedException(String path) {
        this.pathRequested = path;
        // With only one path, the requested path is the sole path tried, so getMessage adds no
        // "also tried" part.
        this.pathsTried = Collections.singletonList(path);
    }

    public MoselFileAccessDeniedException(String pathRequested, Collection<String> pathsTried) {
        this.pathRequested = pathRequested;
        this.pathsTried = pathsTried;
    }

    public String getPathRequested() {
        return pathRequested;
    }

    public Collection<String> getPathsTried() {
        return pathsTried;
    }

    @Override
    public String getMessage() {
        // For example, requested "a" with tried ["c", "a", "b", "c"] gives "Access to path 'a'
        // denied by Mosel restrictions (also tried 'b', 'c')".
        String message = "Access to path '" + pathRequested + "' denied by Mosel restrictions";
        String otherPathsList = pathsTried.stream()
                .filter(path -> !path.equals(pathRequested))
                .distinct()
                .sorted()
                .map(path -> "'" + path + "'")
                .collect(Collectors.joining(", "));
        if (!otherPathsList.isEmpty()) {
            return message + " (also tried " + otherPathsList + ")";
        }
        return message;
    }
}
