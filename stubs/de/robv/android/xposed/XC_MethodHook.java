/*
 * Stand-in for the Xposed API's XC_MethodHook (the hooking framework provides the real class on a
 * device). Only the members this project calls. XposedBridge runs a hooked method through these
 * callbacks: before, then the original unless a result or throwable was set, then after.
 */
package de.robv.android.xposed;

import java.lang.reflect.Member;

public abstract class XC_MethodHook {

    public XC_MethodHook() {
    }

    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
    }

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
    }

    public static final class MethodHookParam {
        public Member method;
        public Object thisObject;
        public Object[] args;
        private Object result;
        private Throwable throwable;
        /** Set by setResult/setThrowable in a before callback: the original is skipped. */
        boolean returnEarly;

        public Object getResult() {
            return result;
        }

        /** Replaces the result; in a before callback the original method is not called. */
        public void setResult(Object result) {
            this.result = result;
            this.throwable = null;
            this.returnEarly = true;
        }

        public Throwable getThrowable() {
            return throwable;
        }

        public boolean hasThrowable() {
            return throwable != null;
        }

        /** Makes the call throw; in a before callback the original method is not called. */
        public void setThrowable(Throwable throwable) {
            this.throwable = throwable;
            this.result = null;
            this.returnEarly = true;
        }
    }

    /** Returned by the hook methods. */
    public class Unhook {
    }
}
