/*
 * Stand-in for the Xposed framework API that LSPosed provides at run time. Hooks are kept in a
 * registry by Member. LSPosed makes a hooked method run its hooks by patching its code; here the
 * stand-in apps do that themselves by sending each hookable method through run.
 */
package de.robv.android.xposed;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class XposedBridge {
    /** The body of a hooked method, run with the arguments as the hooks left them. */
    public interface Original { Object call(Object[] args) throws Throwable; }

    private static final Map<Member, Set<XC_MethodHook>> HOOKS = new ConcurrentHashMap<>();

    private XposedBridge() { }

    public static void hookMethod(Member method, XC_MethodHook callback) {
        Set<XC_MethodHook> hooks = HOOKS.computeIfAbsent(method, key -> new LinkedHashSet<>());
        synchronized (hooks) { hooks.add(callback); }
    }

    public static void hookAllMethods(Class<?> type, String name, XC_MethodHook callback) {
        for (Method method : type.getDeclaredMethods())
            if (method.getName().equals(name)) hookMethod(method, callback);
    }

    /** What modules have hooked so far, for a host that reports it. */
    public static Set<Member> hookedMembers() { return HOOKS.keySet(); }

    private static List<XC_MethodHook> hooks(Member method) {
        Set<XC_MethodHook> hooks = HOOKS.get(method);
        if (hooks == null) return new ArrayList<>();
        synchronized (hooks) { return new ArrayList<>(hooks); }
    }

    /**
     * The host side of a hook: the before hooks, then the original unless a hook set a result or
     * a throwable, then the after hooks, which see and may change the outcome.
     */
    public static Object run(Member method, Object thisObject, Object[] args, Original original)
            throws Throwable {
        List<XC_MethodHook> hooks = hooks(method);
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = method;
        param.thisObject = thisObject;
        param.args = args;
        for (XC_MethodHook hook : hooks) {
            hook.beforeHookedMethod(param);
            if (param.returnEarly) break;
        }
        if (!param.returnEarly) {
            try {
                param.setResult(original.call(param.args));
            } catch (Throwable error) {
                param.setThrowable(error);
            }
        }
        for (XC_MethodHook hook : hooks) hook.afterHookedMethod(param);
        if (param.getThrowable() != null) throw param.getThrowable();
        return param.getResult();
    }

    /** run for the method that type declares, a stand-in method with no checked exception. */
    public static Object runUnchecked(Class<?> type, String name, Class<?>[] parameterTypes,
                                      Object thisObject, Object[] args, Original original) {
        try {
            return run(type.getDeclaredMethod(name, parameterTypes), thisObject, args, original);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }
}
