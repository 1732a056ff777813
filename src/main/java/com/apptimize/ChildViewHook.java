/*
 * After a hooked call returns, maps the returned object to its Integer second argument in the
 * owner's viewIndexes; other calls are ignored.
 */
package com.apptimize;

/**
 * After a hooked (ViewGroup, int) item method: remember the position of the item it made.
 */
class ChildViewHook extends MethodHook {
    final ViewHookInstaller owner;

    ChildViewHook(ViewHookInstaller owner) {
        this.owner = owner;
    }

    @Override
    void afterCall(Object target, Object[] args, Object result) {
        if (result != null && args.length > 1 && args[1] instanceof Integer) {
            owner.viewIndexes.put(result, (Integer) args[1]);
        }
    }
}
