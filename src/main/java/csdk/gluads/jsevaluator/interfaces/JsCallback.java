/*
 * Receives a script's result as a string, or an error message.
 */
package csdk.gluads.jsevaluator.interfaces;

public interface JsCallback {
    void onResult(String value);

    void onError(String errorMessage);
}
