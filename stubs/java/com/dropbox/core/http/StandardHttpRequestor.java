// Stands in for the Dropbox server. It takes the place of the Dropbox SDK's default requestor, so
// the SDK's requests never leave this machine: each one is answered here, as the Dropbox API would,
// for the routes the app calls (upload, download, create_folder, list_folder and its continue,
// delete). The cloud is the folder "dropbox" below the system property "cloud.stub.dir" (default
// ${java.io.tmpdir}/callrecorder-cloud), read on every request; a Dropbox path "/a/b" is the file
// a/b there. A listing gives every file below the folder, in path order, PAGE_SIZE entries a page.
package com.dropbox.core.http;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Requests sent through INSTANCE are answered by the Uploader from startPost. On finish it takes
 * the route from the URL after "/2/". It takes the JSON argument from the Dropbox-API-Arg header,
 * or else from the body. It passes both, with the body bytes, to answer.
 */
public class StandardHttpRequestor extends HttpRequestor {
    public static final StandardHttpRequestor INSTANCE = new StandardHttpRequestor();
    static final int PAGE_SIZE = 2;

    @Override
    public Response doGet(String url, Iterable<Header> headers) throws IOException {
        // Unlike the SDK's requestor, which sends the GET, every GET fails here with an
        // IOException.
        throw new IOException("No such route: " + url);
    }

    @Override
    public Uploader startPost(final String url, final Iterable<Header> headers) {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        return new Uploader() {
            public OutputStream getBody() {
                return body;
            }

            public void close() {
            }

            public void abort() {
            }

            public Response finish() throws IOException {
                String arg = null;
                for (Header header : headers)
                    if (header.getKey().equalsIgnoreCase("Dropbox-API-Arg"))
                        arg = header.getValue();
                String route = url.substring(url.indexOf("/2/") + 3);
                return answer(route, arg != null ? arg : body.toString("UTF-8"), body.toByteArray());
            }
        };
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) {
        // A PUT is answered the same way as a POST here, not sent as a PUT.
        return startPost(url, headers);
    }

    private static File local(String path) {
        String dir = System.getProperty("cloud.stub.dir",
                new File(System.getProperty("java.io.tmpdir"), "callrecorder-cloud").getPath());
        return new File(new File(dir, "dropbox"), path);
    }

    private static Response answer(String route, String argument, byte[] body) throws IOException {
        JSONObject arg = (JSONObject) JSONValue.parse(argument);
        String path = (String) arg.get("path");
        File file = path == null ? null : local(path);
        switch (route) {
            case "files/upload":
                Object mode = arg.get("mode");
                boolean overwrite = "overwrite".equals(mode instanceof JSONObject ? ((JSONObject) mode).get(".tag") : mode);
                // Without overwrite, a different file at the path is a conflict.
                if (file.isDirectory() || (!overwrite && file.exists()
                        && !Arrays.equals(Files.readAllBytes(file.toPath()), body)))
                    return error("path/conflict/file/", "{\".tag\":\"path\",\"reason\":{\".tag\":\"conflict\","
                            + "\"conflict\":{\".tag\":\"file\"}},\"upload_session_id\":\"none\"}");
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), body);
                return json(metadata(path, file));
            case "files/download":
                if (!file.isFile())
                    return error("path/not_found/", "{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}");
                Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
                headers.put("Dropbox-API-Result", Collections.singletonList(metadata(path, file).toJSONString()));
                headers.put("Content-Type", Collections.singletonList("application/octet-stream"));
                return new Response(200, new ByteArrayInputStream(Files.readAllBytes(file.toPath())), headers);
            case "files/create_folder":
                if (file.exists())
                    return error("path/conflict/folder/", "{\".tag\":\"path\",\"path\":{\".tag\":\"conflict\","
                            + "\"conflict\":{\".tag\":\"folder\"}}}");
                if (!file.mkdirs())
                    return error("path/no_write_permission/", "{\".tag\":\"path\",\"path\":{\".tag\":\"no_write_permission\"}}");
                return json(metadata(path, file));
            case "files/list_folder":
                // Unlike the Dropbox API, which lists a folder's own entries, folders included,
                // unless recursive is asked, this lists only files, at every depth, and ignores
                // any recursive argument.
                if (!file.isDirectory())
                    return error("path/not_found/", "{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}");
                return json(page(path, 0));
            case "files/list_folder/continue":
                String cursor = (String) arg.get("cursor");
                int split = cursor.indexOf(':');
                return json(page(cursor.substring(split + 1), Integer.parseInt(cursor.substring(0, split))));
            case "files/delete":
                // Deletes a file or an empty folder.
                if (!file.exists())
                    return error("path_lookup/not_found/", "{\".tag\":\"path_lookup\",\"path_lookup\":{\".tag\":\"not_found\"}}");
                JSONObject deleted = metadata(path, file);
                // Unlike the Dropbox API, which deletes a folder with everything in it, a folder
                // that still holds entries fails here as no_write_permission.
                if (!file.delete())
                    return error("path_write/no_write_permission/", "{\".tag\":\"path_write\","
                            + "\"path_write\":{\".tag\":\"no_write_permission\"}}");
                return json(deleted);
            default:
                return error("no such route " + route, "{\".tag\":\"other\"}");
        }
    }

    @SuppressWarnings("unchecked")
    private static JSONObject metadata(String path, File file) {
        JSONObject entry = new JSONObject();
        entry.put("name", file.getName());
        entry.put("id", "id:" + path);
        entry.put("path_lower", path.toLowerCase());
        entry.put("path_display", path);
        if (file.isDirectory()) {
            entry.put(".tag", "folder");
        } else {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String modified = format.format(new Date(file.lastModified()));
            entry.put(".tag", "file");
            entry.put("client_modified", modified);
            entry.put("server_modified", modified);
            entry.put("rev", String.format("%09x", file.lastModified()));
            entry.put("size", file.length());
        }
        return entry;
    }

    @SuppressWarnings("unchecked")
    private static JSONObject page(String path, int start) {
        List<String> all = new ArrayList<String>();
        collect(local(path), path.endsWith("/") ? path.substring(0, path.length() - 1) : path, all);
        all.sort(null);
        JSONArray entries = new JSONArray();
        int end = Math.min(all.size(), start + PAGE_SIZE);
        for (String entry : all.subList(Math.min(start, end), end))
            entries.add(metadata(entry, local(entry)));
        JSONObject result = new JSONObject();
        result.put("entries", entries);
        result.put("cursor", end + ":" + path);
        result.put("has_more", end < all.size());
        return result;
    }

    private static void collect(File folder, String path, List<String> out) {
        File[] children = folder.listFiles();
        if (children == null)
            return;
        for (File child : children) {
            if (child.isDirectory())
                collect(child, path + "/" + child.getName(), out);
            else
                out.add(path + "/" + child.getName());
        }
    }

    private static Response json(JSONObject result) {
        return response(200, result.toJSONString());
    }

    /** A route error: status 409 with the error's summary and its value. */
    private static Response error(String summary, String error) {
        return response(409, "{\"error_summary\":" + JSONValue.toJSONString(summary) + ",\"error\":" + error + "}");
    }

    private static Response response(int status, String body) {
        Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
        headers.put("Content-Type", Collections.singletonList("application/json"));
        return new Response(status, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), headers);
    }
}
