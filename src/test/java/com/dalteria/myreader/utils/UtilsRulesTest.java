package com.dalteria.myreader.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalteria.myreader.core.MyReaderHelper;
import org.junit.Test;

public class UtilsRulesTest {

    @Test
    public void desEncryptDecryptRoundTripsAndNeedsTheSameKey() throws Exception {
        DesUtils des = DesUtils.getInstance(MyReaderHelper.DES_SECRETKEY);
        String text = "订阅内容, \"feed\"\nhttp://a.example/rss";
        String hex = des.encrypt(text);
        assertTrue(hex.matches("[0-9a-f]+"));
        assertNotEquals(text, hex);
        assertEquals(text, des.decrypt(hex));
        assertEquals(text, DesUtils.getInstance(MyReaderHelper.DES_SECRETKEY).decrypt(hex));
        try {
            String other = DesUtils.getInstance("another").decrypt(hex);
            assertNotEquals(text, other);
        } catch (Exception wrongKey) {
            // bad padding under the wrong key is as good as garbage
        }
        try {
            des.decrypt("abc");
            fail("odd hex");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void urlChecks() {
        assertTrue(PatternUtils.matchesUrl("https://m.baidu.com"));
        assertTrue(PatternUtils.matchesUrl(" http://cn.bing.com/?rb=0 "));
        assertTrue(PatternUtils.matchesUrl("127.0.0.1:8080/a/b.html"));
        assertTrue(PatternUtils.matchesUrl("localhost/x"));
        assertFalse(PatternUtils.matchesUrl("not a url"));
        assertFalse(PatternUtils.matchesUrl("http://a.example/x two urls http://b.example"));
        assertFalse(PatternUtils.matchesUrl(null));

        assertTrue(PatternUtils.matchesBatchUrl("# list\nhttp://a.example/1\n\n[标题==http://b.example/2]\n"));
        assertFalse(PatternUtils.matchesBatchUrl("http://a.example/1\nhello"));
        assertFalse(PatternUtils.matchesBatchUrl("# only a comment"));

        assertTrue(PatternUtils.isStartWithHttp("HTTPS://x.example"));
        assertFalse(PatternUtils.isStartWithHttp("ftp://x.example"));
        assertTrue(PatternUtils.isStartWithHost("www.zhihu.com/question/", "https://www.zhihu.com/question/1"));
        assertTrue(PatternUtils.isSameUrl("http://a.example/p/", "https://a.example/p"));
        assertEquals("a.example/p", PatternUtils.trimHttpWWWPrefix("https://www.a.example/p"));
        // Export names: characters a file name may not hold become the replacement.
        assertEquals("a b c d", PatternUtils.replaceInvalidPath("a/b:c?d", " "));
    }
}
