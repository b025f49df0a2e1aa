/*
 * Reads a whole file into a byte array and writes a byte array to a file. Each method closes its
 * stream in a finally block, so the file is released even when reading or writing throws.
 */
package app.crypto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class FileUtils {

    public static byte[] readBytes(File file) throws IOException {

        FileInputStream in = new FileInputStream(file);

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            // Copies the file in 1024-byte chunks until read returns -1 at end of file. Only the
            // first read bytes of each chunk are kept, since a chunk can be partly filled.
            while ((read = in.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
            }

            return bos.toByteArray();
        } finally {
            in.close();
        }
    }

    public static void writeBytes(File file, byte[] data) throws IOException {

        // FileOutputStream truncates an existing file, so data replaces its old contents.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
