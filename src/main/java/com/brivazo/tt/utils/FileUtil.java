package com.brivazo.tt.utils;

import java.io.File;
import java.io.IOException;

public class FileUtil {

    /**
     * The file at path; its folders and an empty file are created only when missing, so an existing
     * file is never truncated.
     */
    public static File createFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    public static boolean isFileExist(String path) {
        return new File(path).exists();
    }
}
