// Stand-in for the host platform's file service: files kept under one folder (per JVM) in java.io.tmpdir.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import kd.bos.exception.KDBizException;

public class FileService {

    private static Path root;

    FileService() {
    }

    /** Stand-in plumbing: the folder holding the files (created once per JVM). */
    public static synchronized Path root() {
        if (root == null) {
            try {
                root = Files.createTempDirectory("tsate-files");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return root;
    }

    private static Path file(String path) {
        return root().resolve(path.replace('\\', '/').replaceFirst("^/+", ""));
    }

    /** Stores the stream's bytes at path (replacing a file there) and returns the path to read it back by. */
    public String upload(String path, InputStream in) {
        try {
            Path p = file(path);
            Files.createDirectories(p.getParent());
            Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
            return path;
        } catch (IOException e) {
            throw new KDBizException("upload failed: " + path + ": " + e.getMessage());
        }
    }

    public boolean exists(String path) {
        return Files.isRegularFile(file(path));
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(file(path));
        } catch (IOException e) {
            throw new KDBizException("file not found: " + path);
        }
    }
}
