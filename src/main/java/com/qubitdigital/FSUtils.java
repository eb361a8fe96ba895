package com.qubitdigital;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Written for this project in place of the maker's own FSUtils, which no
 * registry serves. Reads and replaces the chunks of a file that stand between two occurrences
 * of a marker, and literal strings in a file (UTF-8).
 */
public class FSUtils {

    private static int[] chunkBounds(String text, String marker, File file) throws IOException {
        int start = text.indexOf(marker);
        int end = start < 0 ? -1 : text.indexOf(marker, start + marker.length());
        if (end < 0) {
            throw new IOException("No pair of " + marker + " in " + file);
        }
        return new int[]{start + marker.length(), end};
    }

    public static String readChunkOfFile(File file, String marker) throws IOException {
        String text = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        int[] bounds = chunkBounds(text, marker, file);
        return text.substring(bounds[0], bounds[1]);
    }

    public static void replaceChunkWithString(String marker, String chunk, File file) throws IOException {
        String text = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        int[] bounds = chunkBounds(text, marker, file);
        text = text.substring(0, bounds[0]) + chunk + text.substring(bounds[1]);
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
    }

    public static void replaceStringInFile(String search, String replacement, File file, boolean firstOnly) throws IOException {
        String text = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        text = firstOnly ? StringUtils.replaceOnce(text, search, replacement) : StringUtils.replace(text, search, replacement);
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
    }
}
