// Stands in for the Dropbox server and the SDK's files requests (DbxUserFilesRequests) under the
// shortened method names the app calls. The cloud is the folder "dropbox" below the system
// property "cloud.stub.dir" (default ${java.io.tmpdir}/callrecorder-cloud), read on every request;
// a Dropbox path "/a/b" is the file a/b there. A listing gives every file below the folder, in
// path order, PAGE_SIZE entries a page.
package com.dropbox.core.e.b;

import com.dropbox.core.g;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileRequests {
    static final int PAGE_SIZE = 2;

    static File root() {
        String dir = System.getProperty("cloud.stub.dir",
                new File(System.getProperty("java.io.tmpdir"), "callrecorder-cloud").getPath());
        return new File(dir, "dropbox");
    }

    private static File local(String path) {
        return new File(root(), path);
    }

    private static o metadata(String path, File file) {
        return new o(path, Long.toHexString(file.lastModified()), file.length());
    }

    public static class UploadBuilder {
        private final String path;
        private boolean overwrite;

        UploadBuilder(String path) {
            this.path = path;
        }

        public UploadBuilder a(ao mode) {
            overwrite = mode == ao.b;
            return this;
        }

        /** Uploads the stream. Without overwrite, a different file at the path is a conflict. */
        public o a(InputStream in) throws g, IOException {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                data.write(buffer, 0, n);
            File file = local(path);
            if (file.isDirectory() || (!overwrite && file.exists()
                    && !Arrays.equals(Files.readAllBytes(file.toPath()), data.toByteArray())))
                throw new g("path/conflict: " + path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data.toByteArray());
            return metadata(path, file);
        }
    }

    public static class DownloadBuilder {
        private final String path;

        DownloadBuilder(String path) {
            this.path = path;
        }

        public o a(OutputStream out) throws g, IOException {
            File file = local(path);
            if (!file.isFile())
                throw new g("path/not_found: " + path);
            Files.copy(file.toPath(), out);
            return metadata(path, file);
        }
    }

    /** Upload. */
    public UploadBuilder g(String path) {
        return new UploadBuilder(path);
    }

    /** Download. */
    public DownloadBuilder c(String path) {
        return new DownloadBuilder(path);
    }

    /** Download (the form the app uses for metadata files). */
    public DownloadBuilder d(String path) {
        return new DownloadBuilder(path);
    }

    /** Creates the folder and any missing parents. */
    public void a(String path) throws g {
        File folder = local(path);
        if (folder.exists())
            throw new d("path/conflict/folder: " + path, new PathError(true));
        if (!folder.mkdirs())
            throw new d("path/cannot_create: " + path, new PathError(false));
    }

    /** The first page of the folder's listing. */
    public z e(String path) throws g {
        File folder = local(path);
        if (!folder.isDirectory())
            throw new g("path/not_found: " + path);
        return page(path, 0);
    }

    /** The page after the cursor's. */
    public z f(String cursor) throws g {
        int split = cursor.indexOf(':');
        return page(cursor.substring(split + 1), Integer.parseInt(cursor.substring(0, split)));
    }

    private z page(String path, int start) {
        List<String> all = new ArrayList<String>();
        collect(local(path), path.endsWith("/") ? path.substring(0, path.length() - 1) : path, all);
        all.sort(null);
        List<ad> entries = new ArrayList<ad>();
        int end = Math.min(all.size(), start + PAGE_SIZE);
        for (String entry : all.subList(Math.min(start, end), end))
            entries.add(metadata(entry, local(entry)));
        return new z(entries, end + ":" + path, end < all.size());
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

    /** Deletes a file or an empty folder. */
    public void b(String path) throws g {
        File file = local(path);
        if (!file.exists())
            throw new h("path_lookup/not_found: " + path, new PathError(true));
        if (!file.delete())
            throw new h("cannot_delete: " + path, new PathError(false));
    }
}
