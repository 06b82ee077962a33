package responses;

import java.util.ArrayList;
import java.util.List;

/**
 * A failed server response: its HTTP status code and the error messages of its body.
 */
public class Response2 extends Exception {
    private final int statusCode;
    private final List<String> errors;

    public Response2(int statusCode, List<String> errors) {
        // Example: status 404 with no errors gives "HTTP 404"; errors "a" and "b" give "a, b".
        super(errors.isEmpty() ? "HTTP " + statusCode : String.join(", ", errors));
        this.statusCode = statusCode;
        // Copied, so later changes to the caller's list do not reach getErrors.
        this.errors = new ArrayList<>(errors);
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** The error messages, in the order the body gave them; empty when it gave none. */
    public List<String> getErrors() {
        return errors;
    }
}
