package com.ixlefen.meeting.utils;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtils
{
    /**
     * Deletes the file at path. Returns false when path is null or empty, or nothing was deleted.
     */
    public static boolean deleteFile(String path)
    {
        if (path == null || path.isEmpty())
            return false;
        File file = new File(path);
        return file.isFile() && file.delete();
    }
}
