/*
 * Ignores the call's target, arguments and result; every hooked call posts one ListenerNotifier to
 * the installer's event buffer.
 */
package com.apptimize;

/**
 * After a hooked view method: tell the installer's listeners on the UI thread.
 */
class ViewHook extends MethodHook {
    final ViewHookInstaller owner;

    ViewHook(ViewHookInstaller owner) {
        this.owner = owner;
    }

    @Override
    void afterCall(Object target, Object[] args, Object result) {
        owner.eventBuffer.post(new ListenerNotifier(this));
    }
}
