package com.ellelin.xpress.mosjvm.security;

/**
 * Implementation of {@link CallStackProvider} that uses {@link Thread#getStackTrace()} to fetch the stack
 */
class CallStackProviderImpl implements CallStackProvider {

    @Override
    public String[] getStackTraceClasses() {

        // Stack elements, innermost call first
        final StackTraceElement[] elems = Thread.currentThread().getStackTrace();
        int numFramesToSkip = 0;
        // Skip the leading java.lang.Thread frames
        while (numFramesToSkip < elems.length && elems[numFramesToSkip].getClassName().equals("java.lang.Thread")) {
            ++numFramesToSkip;
        }
        // Skip the frames of this class
        while (numFramesToSkip < elems.length && elems[numFramesToSkip].getClassName().equals("com.ellelin.xpress.mosjvm.security.CallStackProviderImpl")) {
            ++numFramesToSkip;
        }
        // Initialise the return array
        String[] callerTrace = new String[elems.length - numFramesToSkip];
        // Now populate it
        for (int i = numFramesToSkip; i < elems.length; ++i) {
            callerTrace[i-numFramesToSkip] = elems[i].getClassName();
        }
        return callerTrace;
    }
}
