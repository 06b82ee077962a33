/*
 * Contract for turning a string of error data into a list of strings.
 */
package app.parser;

import java.util.List;

import responses.Response2;

public interface ErrorParser {
    List<String> parseError(String data) throws Response2;
}
