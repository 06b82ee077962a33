// Part of the stand-in for the app's API server: the capture SDK's server (the document liveness upload), which data/paths can't do (a multipart body, the SDK token).
package server.devserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ixsafen/document_liveness: a POST authorized by "Token token=&lt;SDK token&gt;" whose multipart
 * parts are the files of one capture session. Keeps the file names of each upload and answers
 * {"id": "dl-&lt;n&gt;", "file_names": [...]}.
 */
final class IxsafenCapture {
    static final String PATH = "ixsafen/document_liveness";
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** The file names of each upload, in the order they came. */
    final List<List<String>> uploads = new ArrayList<>();

    ApiServer.Reply upload(ApiServer.Request request) {
        String auth = request.header("Authorization");
        if (auth == null || !auth.startsWith("Token token=") || auth.length() == "Token token=".length()
                || auth.endsWith("=null")) {
            return ApiServer.Reply.error(401, 1, "No SDK token.");
        }
        String body;
        try (InputStream in = request.exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            return ApiServer.Reply.error(400, 2, "The upload could not be read.");
        }
        List<String> names = new ArrayList<>();
        Matcher m = FILE_NAME.matcher(body);
        while (m.find()) {
            names.add(m.group(1));
        }
        if (names.isEmpty()) {
            return ApiServer.Reply.error(400, 2, "The upload holds no file.");
        }
        JsonObject answer = new JsonObject();
        JsonArray fileNames = new JsonArray();
        names.forEach(fileNames::add);
        synchronized (uploads) {
            uploads.add(names);
            answer.addProperty("id", "dl-" + uploads.size());
        }
        answer.add("file_names", fileNames);
        return new ApiServer.Reply(200, answer);
    }
}
