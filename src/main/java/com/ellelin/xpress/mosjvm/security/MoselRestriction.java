package com.ellelin.xpress.mosjvm.security;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The list of restriction flags that MoselRestrictionsManager may
 * check.
 */
public enum MoselRestriction {
    
    // Basic safety checks:
    
    NoWrite(1 << 0), // Do not allow modifying and removing or renaming files.
    NoRead(1 << 1), //  Do not allow reading of files.
    NoExec(1 << 2), // No execution of external programs.
    WDOnly(1 << 3), // Only allow read or write access to the working directory.

    // Strong sandbox flags
    NoTmp(1 << 4), // No creation of temporary files.
    NoDB(1 << 5), // No access to databases.
    
    /** JVM in File Access Checker mode */
    FAC(1 << 6);
    

    
    /**
     * Always a single bit; this is the value sent to the native restriction check.
     */
    private final int code;

    
   

    private MoselRestriction(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Each flag owns one bit, so any mix decodes and undefined bits are ignored. For example, 9 (1
     * + 8) gives {NoWrite, WDOnly}, and 0 gives an empty set. The result is unmodifiable.
     */
    public static Set<MoselRestriction> parseCode(int code) {
        Set<MoselRestriction> restrictions = new HashSet<>();
        for (MoselRestriction r : MoselRestriction.values()) {
            if ((code & r.code) != 0) {
                restrictions.add(r);
            }
        }
        return Collections.unmodifiableSet(restrictions);
    }
}
