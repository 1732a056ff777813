/*
 * Checks the call stack when a property setter runs, and logs an error with a stack trace if the
 * frames look wrong. Each frame is compared with each of the target's methods. A matching frame
 * passes only if three things hold: it is also the setter's frame, no two target methods share a
 * class and name, and the method never shows up twice at one line. matchesFrame is the comparison
 * used by all three checks. A failure is logged, not thrown, so the caller carries on.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StackTraceChecker {
    private static final String tag;
    private static final String[] messages;

    static {
        messages = new String[]{decode(""), decode("")};
        tag = StackTraceChecker.class.getSimpleName();
    }

    // XORs each character with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 126;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 114;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    private static boolean matchesFrame(StackTraceElement stackTraceElement, Method method) {
        // Frames hold only class and method names, so different overloads that share a name match
        // the same frame.
        return stackTraceElement.getClassName().equals(method.getDeclaringClass().getName()) && stackTraceElement.getMethodName().equals(method.getName());
    }

    private static boolean hasDuplicateOverloads(List<Method> methods) {
        int flag = BuildFlags.FLAG;
        for (Method method1 : methods) {
            for (Method method2 : methods) {
                // Each method is compared with every other one, skipping itself. Two methods from
                // one class with the same name are enough to return true. For example,
                // setText(CharSequence) and setText(int) from the same class give true.
                if (!method1.equals(method2) || flag != 0) {
                    if (method1.getDeclaringClass().equals(method2.getDeclaringClass()) && method1.getName().equals(method2.getName())) {
                        return true;
                    }
                    // With BuildFlags.FLAG nonzero, only the first method is compared, and it is
                    // compared with itself.
                    if (flag != 0) {
                        break;
                    }
                }
            }
            if (flag != 0) {
                break;
            }
        }
        return false;
    }

    private static boolean hasRepeatedLine(StackTraceElement[] stackTraceElements, Method method) {
        int flag = BuildFlags.FLAG;
        Set<Integer> lines = new HashSet<>();
        for (StackTraceElement stackTraceElement : stackTraceElements) {
            if (matchesFrame(stackTraceElement, method)) {
                if (lines.contains(stackTraceElement.getLineNumber())) {
                    return true;
                }
                lines.add(stackTraceElement.getLineNumber());
            }
            if (flag != 0) {
                break;
            }
        }
        return false;
    }

    public static void checkCallStack(ViewProperty target, Method setterCall) {
        int flag = BuildFlags.FLAG;
        List<Method> methods = target.getMethods();
        // Captured once for the outer scan. hasRepeatedLine is later given a fresh trace taken at
        // that moment.
        StackTraceElement[] callStack = Thread.currentThread().getStackTrace();
        for (StackTraceElement frame : callStack) {
            for (Method candidate : methods) {
                if (matchesFrame(frame, candidate)) {
                    // A frame of any target method is logged unless it is also the setter's frame
                    // and both extra checks pass. So a target method other than setterCall found
                    // on the stack always logs.
                    boolean valid = false;
                    if (matchesFrame(frame, setterCall)) {
                        valid = true;
                        if (hasDuplicateOverloads(methods)) {
                            valid = false;
                        }
                        if (hasRepeatedLine(Thread.currentThread().getStackTrace(), candidate)) {
                            valid = false;
                        }
                    }
                    if (!valid) {
                        // The new Exception only carries the current stack trace into the log. One
                        // error is logged for each failing pair of frame and method.
                        Log2.error(tag, messages[0] + target.getName() + messages[1], new Exception());
                    }
                }
                // With BuildFlags.FLAG nonzero, only the first frame and its first method are
                // examined.
                if (flag != 0) {
                    break;
                }
            }
            if (flag != 0) {
                return;
            }
        }
    }
}
