/*
 * Reads every regular file in a folder, or the single file given, and wraps each one as a
 * KeyHolder around a DnNode. The files are sorted by path, so the order of the result is stable.
 */
package app.text;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the certificates of a directory server: the certificate files in a folder (or one file).
 */
public class DomainLookup {
    public DomainLookup(ServiceConfig config) {
    }

    public List<KeyHolder> findServers(String path) throws WrappedCodecException {
        File dir = new File(path);
        // A path that is not a directory is read as one file, even if it does not exist. Only the
        // folder's top level is searched.
        File[] files = dir.isDirectory() ? dir.listFiles(File::isFile) : new File[] { dir };
        List<KeyHolder> found = new ArrayList<>();
        // listFiles gives null when the folder cannot be listed, and that yields an empty list,
        // not an error.
        if (files == null)
            return found;
        Arrays.sort(files);
        for (File file : files) {
            try {
                found.add(new KeyHolder(new DnNode(Files.readAllBytes(file.toPath()))));
            } catch (IOException | RuntimeException e) {
                // One unreadable or unparsable file ends the whole call, and no partial list is
                // returned.
                throw new WrappedCodecException(new CryptoException(e));
            }
        }
        return found;
    }

    /** The first certificate found, or null. */
    public KeyHolder findServer(String path) throws WrappedCodecException {
        List<KeyHolder> found = findServers(path);
        // Because of the sort, this is the file whose path sorts lowest.
        return found.isEmpty() ? null : found.get(0);
    }
}
