package com.apptimize;

/**
 * Forwards a hooked call: it boxes the method index, resolves it through HookRegistry and returns
 * whatever HookRegistry.invokeHook yields.
 */
public class CallForwarder
{
    public static Object invoke(Object after, long methodIndex, Object returnValue, Object pack, Object that, Object method, Object methodArgs, Object weight)
    {
        Long methodIndexLong = Long.valueOf(methodIndex);
        return HookRegistry.invokeHook(after, HookRegistry.resolve(methodIndexLong), returnValue, pack, that, method, methodArgs, weight);
    }
}
