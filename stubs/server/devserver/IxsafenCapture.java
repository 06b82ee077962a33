// Part of the stand-in for the app's API server: the capture SDK's server (the document liveness and face video uploads), which data/paths can't do (a multipart body, the SDK token).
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
 * The capture SDK's server. ixsafen/document_liveness: a POST authorized by
 * "Token token=&lt;SDK token&gt;" whose multipart parts are the files of one capture session. Keeps the file names of each upload and answers
 * {"id": "dl-&lt;n&gt;", "file_names": [...]}.
 */
public final class IxsafenCapture {
    static final String PATH = "ixsafen/document_liveness";
    static final String FACE_VIDEO_PATH = "ixsafen/v3/biometrics/media";
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** The file names of each upload, in the order they came. */
    final List<List<String>> uploads = new ArrayList<>();

    /** The multipart bodies of the face videos, in the order they came. */
    private final List<String> faceVideos = new ArrayList<>();

    ApiServer.Reply upload(ApiServer.Request request) {
        String body = body(request);
        if (body == null) {
            return refused(request);
        }
        List<String> names = fileNames(body);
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

    /**
     * ixsafen/v3/biometrics/media: a face video (the part "media", with the parts "type" and
     * "metadata"), under the same token. Keeps the body; answers {"media_id": "avc-&lt;n&gt;"}.
     */
    ApiServer.Reply uploadFaceVideo(ApiServer.Request request) {
        String body = body(request);
        if (body == null) {
            return refused(request);
        }
        if (!body.contains("name=\"media\"") || fileNames(body).isEmpty()) {
            return ApiServer.Reply.error(400, 2, "The upload holds no video.");
        }
        JsonObject answer = new JsonObject();
        synchronized (faceVideos) {
            faceVideos.add(body);
            answer.addProperty("media_id", "avc-" + faceVideos.size());
        }
        return new ApiServer.Reply(200, answer);
    }

    /** The multipart bodies of the face videos received so far. */
    public List<String> faceVideos() {
        synchronized (faceVideos) {
            return new ArrayList<>(faceVideos);
        }
    }

    /** The request's body, or null when it has no SDK token or can't be read. */
    private static String body(ApiServer.Request request) {
        String auth = request.header("Authorization");
        if (auth == null || !auth.startsWith("Token token=") || auth.length() == "Token token=".length()
                || auth.endsWith("=null")) {
            return null;
        }
        try (InputStream in = request.exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            return null;
        }
    }

    private static ApiServer.Reply refused(ApiServer.Request request) {
        String auth = request.header("Authorization");
        return auth == null || !auth.startsWith("Token token=") || auth.length() == "Token token=".length()
                || auth.endsWith("=null")
                ? ApiServer.Reply.error(401, 1, "No SDK token.")
                : ApiServer.Reply.error(400, 2, "The upload could not be read.");
    }

    private static List<String> fileNames(String body) {
        List<String> names = new ArrayList<>();
        Matcher m = FILE_NAME.matcher(body);
        while (m.find()) {
            names.add(m.group(1));
        }
        return names;
    }
}
