/*
 * Keeps the module set handed to setModules and searches it again on every getShareService call,
 * so a set that is replaced later is seen by the next lookup.
 */
package com.ss.android.essay.base.app;

import com.bytedance.ugc.framework.share.interfaces.ShareService;
import com.middleware.module.Module;

import java.util.Set;

/** Holds the share modules the app was given and finds the share service among them. */
class ShareModuleHolder {
    private Set<Module> modules;

    void setModules(Set<Module> modules) {
        this.modules = modules;
    }

    /** The first module that is a share service, or null. */
    ShareService getShareService() {
        // Before setModules is called, or after it is given null, no service is found.
        if (modules != null) {
            // If several modules match, the one returned depends on the set's iteration order.
            for (Module module : modules) {
                if (module instanceof ShareService) {
                    return (ShareService) module;
                }
            }
        }
        return null;
    }
}
