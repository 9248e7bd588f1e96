/*
 * Receives a command's result or its BelsarioError; Command wraps it to retry failures.
 */
package tv.belsario.utils;

public interface ICommandCallback<T> {

    void onSuccess(T result);

    void onFailure(BelsarioError error);
}
