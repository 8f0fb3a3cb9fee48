// Stands in for Google Drive's files service (the Drive API's files requests) with paths in place
// of file ids. The drive is the folder "drive" below the system property "cloud.stub.dir"
// (default ${java.io.tmpdir}/callrecorder-cloud), read on every request; a path "/a/b" is the
// file a/b there. Failures are IOExceptions, as with the Drive client.
package com.google.drive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class DriveFiles {
    private static File local(String path) {
        String dir = System.getProperty("cloud.stub.dir",
                new File(System.getProperty("java.io.tmpdir"), "callrecorder-cloud").getPath());
        return new File(new File(dir, "drive"), path);
    }

    /** Creates or replaces the file, with any missing folders. */
    public void upload(String path, InputStream in) throws IOException {
        File file = local(path);
        file.getParentFile().mkdirs();
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Writes the file to out and returns its size. */
    public long download(String path, OutputStream out) throws IOException {
        File file = local(path);
        if (!file.isFile())
            throw new FileNotFoundException(path);
        return Files.copy(file.toPath(), out);
    }

    /** The paths of all files below the folder, in path order; none when it does not exist. */
    public List<String> list(String folder) {
        List<String> result = new ArrayList<String>();
        collect(local(folder), folder.endsWith("/") ? folder.substring(0, folder.length() - 1) : folder, result);
        result.sort(null);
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

    /** Deletes a file or an empty folder; FileNotFoundException when nothing is there. */
    public void delete(String path) throws IOException {
        File file = local(path);
        if (!file.exists())
            throw new FileNotFoundException(path);
        if (!file.delete())
            throw new IOException("Cannot delete " + path);
    }
}
