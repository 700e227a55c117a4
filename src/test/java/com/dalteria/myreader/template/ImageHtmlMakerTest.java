package com.dalteria.myreader.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import com.dalteria.myreader.utils.PatternUtils;
import java.io.File;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the image pages and bookmark files rest on: paging, image order, file names from titles. */
@RunWith(RobolectricTestRunner.class)
public class ImageHtmlMakerTest {

    @org.junit.Before
    public void before() throws Exception {
        com.dalteria.myreader.TestStatics.reset();
    }

    @Test
    public void pagingAndOrder() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File dir = new File(Environment.getExternalStorageDirectory(), "AppData/p");
        dir.mkdirs();
        for (String n : new String[]{"b.png", "a.png", "c.png"}) new File(dir, n).createNewFile();

        Map<String, String> p = ImageHtmlMaker.output(ctx, 0, "从0到50", "0", "title", dir);
        String html = p.get("html");
        assertTrue(html.indexOf("[1].a.png") < html.indexOf("[2].b.png") && html.indexOf("[2].b.png") < html.indexOf("[3].c.png"));
        assertTrue(html.contains("openImage('50,0')") && html.contains("openImage('0,0')"));
        assertEquals("50", p.get("image_position"));

        html = ImageHtmlMaker.output(ctx, 1, "从1到51", "1", "title", dir).get("html"); // "1": reversed, from the 2nd
        assertTrue(html.contains("[2].b.png") && html.contains("[3].a.png") && !html.contains("c.png"));

        html = ImageHtmlMaker.output(ctx, 50, "从50到100", "0", "title", dir).get("html"); // past the end: empty page
        assertTrue(html.contains("从50到100") && !html.contains("png"));

        File empty = new File(dir, "empty");
        empty.mkdirs();
        assertNull(ImageHtmlMaker.output(ctx, 0, "t", "0", "title", empty));
    }

    @Test
    public void bookmarkFileNames() {
        assertEquals("丙丁", PatternUtils.replaceInvalidPath("丙/丁", ""));
        assertEquals("ab", PatternUtils.replaceInvalidPath("a:*?<>|\"b", ""));
        assertEquals("知乎 - 首页", PatternUtils.replaceInvalidPath("知乎 - 首页", ""));
    }
}
