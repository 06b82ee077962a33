/*
 * Static checks on a Response2. Bad authentication needs both status 422 and an error containing
 * "Bad Authentication data". containsMessage matches substrings case-sensitively and returns false
 * for an empty error list.
 */
package core;

import java.util.List;

import responses.Response2;

public class ErrorChecker {

     public static boolean isBadAuthentication(Response2 response) {
        return (response.getStatusCode() == 422 && containsMessage(response, "Bad Authentication data")) ;
    }

    public static boolean containsMessage(Response2 response, String message) {
        List<String> responseList = response.getErrors();
        for (String string : responseList) {
            if (string.contains(message)) {
                return true;
            }
        }
        return false;
    }
       }
