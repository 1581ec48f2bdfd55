/*
 * Loads a whole file into a byte array with a single read and returns null if the file can't be
 * opened. A read error after the array is allocated returns that array as it stands, and any
 * stream that was opened is closed, with close errors only logged.
 */
package com.selsadex.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileUtil {
    public static byte[] readFileToBytes(File file) {
        byte[] bytes = null;

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // The array is sized from file.length() cast to int; an empty file gives a zero-length
            // array.
            bytes = new byte[(int) file.length()];
            fis.read(bytes);
        } catch (FileNotFoundException ex) {
            AiLog.i("FileUtil", "Found not found " + ex.getMessage());
        } catch (IOException ex) {
            AiLog.i("FileUtil", "Exception while reading file " + ex.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    AiLog.i("FileUtil", "Exception while closing stream " + ex.getMessage());
                }
            }
        }
        return bytes;
    }

}
