/*
 * Ties the abstract restrictions manager to its runtime. Each restriction query and the next
 * security manager come from the native static configuration in MoselRestrictionsManagerConfig.
 * The class keeps no fields, so whatever was set through that configuration is what each check
 * sees.
 */
package com.ellelin.xpress.mosjvm.security;

import com.ellelin.xpress.mosjvm.MosJvmImpl;
import com.ellelin.xpress.mosjvm.MosJvmSecure;

public class MoselRestrictionsManager extends AbstractMoselRestrictionsManager {

    @Override
    protected SecurityManager getNextSecurityManager() {
        return MoselRestrictionsManagerConfig.getNextSecurityManager();
    }

    @Override
    protected boolean checkSecurityRestriction(MoselRestriction restr) {
        // Only the enum's bit code crosses to native code, e.g. NoRead passes 1 << 1 = 2.
        return MoselRestrictionsManagerConfig.checkSecurityRestriction(restr.getCode());
    }

    @Override
    protected boolean isRestricted() {
        return MoselRestrictionsManagerConfig.isRestricted();
    }

    @Override
    protected boolean isAdditionalReadablePath(String path) {
        return MoselRestrictionsManagerConfig.isAdditionalReadablePath(path);
    }

    @Override
    protected boolean isAllowedNativeLibrary(String path) {
        return MoselRestrictionsManagerConfig.isAllowedNativeLibrary(path);
    }

    @Override
    protected CallStackProvider getCallStackProvider() {
        // A new provider is created on every call rather than kept.
        return new CallStackProviderImpl();
    }

    @Override
    protected MosJvmSecure getMosJvm() {
        return MosJvmImpl.get();
    }
}
