/*
 * Holds a message and an untyped details object, both set once in the constructor and read back
 * through getters.
 */
package app.errors;

public class ErrorInfo {

    private final String message;
    private final Object details;

    public ErrorInfo(String message, Object details) {
        this.message = message;
        this.details = details;
    }

    public String getMessage() {
        return message;
    }

    public Object getDetails() {
        return details;
    }
}
