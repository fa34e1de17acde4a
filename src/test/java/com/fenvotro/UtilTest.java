/*
 * Checks FileUtil.createFile on a temporary folder: it makes missing parent folders and an empty
 * file, and leaves an existing file as it is.
 */
package com.fenvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivazo.tt.utils.FileUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void createFileMakesMissingFoldersAndKeepsAnExistingFile() throws Exception {
        File created = FileUtil.createFile(folder.getRoot() + "/voice/1/a.amr");
        assertTrue(created.isFile());
        assertEquals(0, created.length());

        Files.write(created.toPath(), new byte[] {1, 2, 3});
        // Creating the 3-byte file again must not truncate it.
        assertEquals(3, FileUtil.createFile(created.getPath()).length());
        assertTrue(FileUtil.isFileExist(created.getPath()));
    }
}
