/*
 * Declares the callback run after a hooked method returns, with the target, the arguments and the
 * result.
 */
package com.apptimize;

/**
 * A callback that {@link HookRegistry} would run after a hooked method returns.
 */
abstract class MethodHook {
    abstract void afterCall(Object target, Object[] args, Object result);
}
