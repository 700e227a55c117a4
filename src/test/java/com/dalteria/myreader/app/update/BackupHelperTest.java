package com.dalteria.myreader.app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.dalteria.myreader.core.DirectoryHelper;
import com.dalteria.myreader.db.DataBaseProxy;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.Mr_Offline;
import com.dalteria.myreader.db.dao.Mr_TaskList;
import com.dalteria.myreader.utils.FileUtils;
import java.io.File;
import java.util.List;
import java.util.Map;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A plain-zip .dll backup (a page folder with its .metadata) imports like a .dlls one; other names are refused. */
@RunWith(RobolectricTestRunner.class)
public class BackupHelperTest {

    @Test
    public void importsPlainDllAndRefusesOtherFiles() throws Exception {
        com.dalteria.myreader.TestStatics.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File work = new File(activity.getCacheDir(), "work");
        File page = new File(work, "Old page.v20200101");
        FileUtils.writeStringToFile(new File(page, "index.html"), "<html><body>old</body></html>", "utf-8");
        Mr_Offline offline = new Mr_Offline();
        offline.setTitle("Old page");
        offline.setUrl("http://example.org/old");
        offline.setState(EnumState.DONE);
        Mr_TaskList task = new Mr_TaskList();
        task.setUrl("http://example.org/old");
        BackupHelper.write_metadata(page.getPath(), offline, task);
        File dll = new File(work, "old.dll");
        try (ZipFile zip = new ZipFile(dll)) {
            ZipParameters p = new ZipParameters();
            p.setIncludeRootFolder(true);
            zip.addFolder(page, p);
        }
        assertEquals("", BackupHelper.importFile(activity, new File(work, "old.zip")));
        assertEquals("true", BackupHelper.importFile(activity, dll));
        List<Map<String, String>> rows = DataBaseProxy.getInstance(activity).dbQuery(Mr_Offline.TABLE_NAME, new StringBuffer("1=1"), new String[0]);
        assertEquals(1, rows.size());
        assertEquals("Old page", rows.get(0).get("title"));
        File location = new File(rows.get(0).get("file_location"));
        assertEquals(new File(DirectoryHelper.getOfflineFolder(), "Old page.v20200101/index.html").getCanonicalPath(), location.getCanonicalPath());
        assertTrue(location.isFile());
    }
}
