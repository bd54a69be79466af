package csdk.gluads.jsevaluator;

import csdk.gluads.jsevaluator.interfaces.JsCallback;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Evaluates JavaScript with the Rhino engine and answers the result as a string. Each call runs
 * its script in a fresh scope over the standard objects, on the calling thread.
 */
public class JsEvaluator {
    /** The standard objects; null once destroyed. */
    private ScriptableObject mStandardObjects;

    public JsEvaluator(android.content.Context context) {
        Context cx = enter();
        try {
            mStandardObjects = cx.initStandardObjects();
        } finally {
            Context.exit();
        }
    }

    /** Runs jsCode, then calls its function name with args; the result or error goes to callback. */
    public void callFunction(String jsCode, JsCallback callback, String name, Object... args) {
        Context cx = enter();
        try {
            Scriptable scope = cx.newObject(mStandardObjects);
            scope.setPrototype(mStandardObjects);
            scope.setParentScope(null);
            cx.evaluateString(scope, jsCode, "script", 1, null);
            Object function = scope.get(name, scope);
            if (!(function instanceof Function)) {
                callback.onError(name + " is not a function");
                return;
            }
            Object[] jsArgs = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                jsArgs[i] = Context.javaToJS(args[i], scope);
            }
            Object result = ((Function) function).call(cx, scope, scope, jsArgs);
            callback.onResult(Context.toString(result));
        } catch (RhinoException e) {
            callback.onError(e.getMessage());
        } finally {
            Context.exit();
        }
    }

    public void destroy() {
        mStandardObjects = null;
    }

    private static Context enter() {
        Context cx = Context.enter();
        // Interpreted: no classes are generated at run time, as Android requires.
        cx.setOptimizationLevel(-1);
        return cx;
    }
}
