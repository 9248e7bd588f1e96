package tv.belsario.utils;

/**
 * An error passed to ICommandCallback.onFailure: a code such as COMMAND_FAILED and a message.
 */
public class BelsarioError {

    public final String code;
    private final String message;

    private BelsarioError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public static BelsarioError newError(String code, String message) {
        return new BelsarioError(code, message);
    }

    public String getMessage() {
        return message;
    }
}
