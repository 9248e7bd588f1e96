package tv.belsario.utils;

/**
 * An action that reports to a callback. A failed attempt is run again up to the number of
 * retries; only the last failure is passed on.
 */
public abstract class Command<T> {

    protected final String LOG_TAG = getClass().getSimpleName();
    private int retries = 0;

    protected abstract void action(ICommandCallback<T> callback);

    public Command<T> setRetries(int retries) {
        this.retries = retries;
        return this;
    }

    public void execute(ICommandCallback<T> callback) {
        attempt(0, callback);
    }

    private void attempt(final int attempt, final ICommandCallback<T> callback) {
        action(new ICommandCallback<T>() {

            @Override
            public void onSuccess(T result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(BelsarioError error) {
                if (attempt < retries) {
                    Logger.d(LOG_TAG, "Retry " + (attempt + 1) + " of " + retries);
                    attempt(attempt + 1, callback);
                } else {
                    callback.onFailure(error);
                }
            }
        });
    }
}
