/*
 * Invocation target kinds with fixed codes STATIC 1, INSTANCE 2, CONSTRUCTOR 3; fromCode reverses
 * getCode and throws IllegalArgumentException for any other code.
 */
package com.ellelin.xpress.mosjvm;

public enum MosJvmMethodType
{
    STATIC(1),
    INSTANCE(2),
    CONSTRUCTOR(3);

    private int code;

    private MosJvmMethodType(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

    public static MosJvmMethodType fromCode(int code)
    {
        switch(code) {
            case 1:
                return STATIC;
            case 2:
                return INSTANCE;
            case 3:
                return CONSTRUCTOR;
            default:
                throw new IllegalArgumentException("Unrecognized code: "+code);
        }
    }
}
