/*
 * Writes files and directories into one zip archive. zipFiles opens the output and calls addToZip
 * for each top-level item with an empty prefix; addToZip recurses into directories, building entry
 * paths from parent names and counting files added. Only regular files become entries, so empty
 * directories leave no trace. The archive comment is set only when at least one file went in.
 */
package app.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    private static int addToZip(File inFile, ZipOutputStream zipStream, String dirName) throws FileNotFoundException, IOException {
        // A 1 MiB buffer is allocated on every call, directory levels included.
        byte[] buffer = new byte[0x100000];
        // A top-level folder "logs" holding "a.txt" gets name "logs", and its child becomes "logs"
        // + separator + "a.txt".
        String name = dirName + (dirName.trim().length() == 0 ? "" : File.separator) + inFile.getName();
        if (inFile.isDirectory()) {
            File files[] = inFile.listFiles();
            // A directory that cannot be listed adds nothing and counts 0.
            if (files == null)
                return 0;
            int filesNum = 0;
            for (File file : files) {
                filesNum += addToZip(file, zipStream, name);
            }
            return filesNum;
        } else {
            // A path that no longer exists counts 0 instead of failing.
            if (inFile.exists()) {
                BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(inFile), 0x100000);
                try {
                    zipStream.putNextEntry(new ZipEntry(name));
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        zipStream.write(buffer, 0, bytesRead);
                    }
                } finally {
                    // The input is closed even if writing fails; the exception then reaches
                    // zipFiles, which returns false.
                    inputStream.close();
                }
                zipStream.flush();
                zipStream.closeEntry();
                return 1;
            }
        }
        return 0;
    }

    public static boolean zipFiles(Collection<File> files, File zipFile, String comment) {
        try (ZipOutputStream zipStream = new ZipOutputStream(
                    new BufferedOutputStream(new FileOutputStream(zipFile), 0x100000))) {
            int totalFileNum = 0;
            for (File file : files) {
                totalFileNum += addToZip(file, zipStream, "");
            }
            Logger.debug("zip file size:" + totalFileNum);
            // Zero entries returns false, but the output file already created is not removed.
            if (totalFileNum <= 0) {
                zipStream.close();
                return false;
            } else {
                zipStream.setComment(comment);
                zipStream.close();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
