package com.dalteria.myreader.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Environment;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DirectoryHelperTest {

    @Test
    public void foldersLieUnderTheAppFolderAndTheTmpFolderIsNeverTheCustomFolder() throws Exception {
        String root = Environment.getExternalStorageDirectory() + "/Android/data/com.dalteria.myreader/";
        assertEquals(root + "files/Offlines/", DirectoryHelper.getOfflineFolder());
        assertEquals(root + "backup/", DirectoryHelper.getBackupFolder());
        assertEquals(root + "backup/tmp", DirectoryHelper.getBackupTmpFolder());
        assertTrue(new File(DirectoryHelper.getBackupTmpFolder()).isDirectory());
        assertEquals(new File(root, "files/AppData/dll"), DirectoryHelper.getAppDataDllDir(true));
        assertTrue(DirectoryHelper.getAppDataDllDir(false).isDirectory());

        SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals(DirectoryHelper.getOfflineFolder() + "tmp/", DirectoryHelper.getOfflineDestTmpFolder(prefs));
        assertEquals(DirectoryHelper.getOfflineFolder(), DirectoryHelper.getOfflineDestFolder(prefs));

        File custom = new File(Environment.getExternalStorageDirectory(), "MyPages");
        prefs.edit().putBoolean("is_custom_storage_dir", true).putString("custom_storage_dir", custom.getPath()).commit();
        assertEquals(custom.getPath() + File.separator, DirectoryHelper.getOfflineDestFolder(prefs));
        String tmp = DirectoryHelper.getOfflineDestTmpFolder(prefs);
        // The start empties this folder: it must be a child of the custom folder, never the folder itself.
        assertNotEquals(new File(custom.getPath()).getCanonicalFile(), new File(tmp).getCanonicalFile());
        assertEquals(custom.getCanonicalFile(), new File(tmp).getCanonicalFile().getParentFile());

        // The app start (cleanTmpFiles) leaves the user's pages in the custom folder alone.
        File page = new File(custom, "page/index.html");
        page.getParentFile().mkdirs();
        assertTrue(page.createNewFile());
        ((com.dalteria.myreader.app.MyReaderAppcation) RuntimeEnvironment.getApplication()).cleanTmpFiles();
        assertTrue(page.exists());
    }
}
