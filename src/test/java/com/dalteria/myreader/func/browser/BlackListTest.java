package com.dalteria.myreader.func.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.DirectoryHelper;
import com.dalteria.myreader.core.browser.BlackUrls;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Black list (from the browser's menu) and green list; the rules BlackUrls blocks by. */
@RunWith(RobolectricTestRunner.class)
public class BlackListTest {

    static final String AD = "http://ads.example.com/banner/1.html?id=7";

    @Test
    public void blackListFromBrowserBlocksThenUnblocks() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra("url", AD);
        BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class, open).setup().get();
        WebView web = b.findViewById(R.id.webview);
        shadowOf(b).clickMenuItem(R.id.action_adweb);
        ShadowActivity.IntentForResult req = shadowOf(b).getNextStartedActivityForResult();
        assertEquals(1024, req.requestCode);

        AddBlackUrlActivity add = Robolectric.buildActivity(AddBlackUrlActivity.class, req.intent).setup().get();
        assertTrue(add.findViewById(R.id.unBlack_btn).isEnabled());
        add.findViewById(R.id.addBlack_btn).performClick();
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        int reloads = shadowOf(web).getReloadInvocations();
        shadowOf(b).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());

        assertTrue(BlackUrls.shouldInterceptRequest(AD));
        assertTrue(BlackUrls.shouldInterceptRequest("http://cdn.example.com/other.js")); // its host (getHostDomain: example.com) too
        assertFalse(BlackUrls.shouldInterceptRequest("http://news.example.org/a.html"));

        // remove again, with the field edited to the page without its query
        AddBlackUrlActivity del = Robolectric.buildActivity(AddBlackUrlActivity.class, req.intent).setup().get();
        ((EditText) ((com.dalteria.common.widgets.text.MyTextInputLayout) del.findViewById(R.id.mti_url)).getEditText())
                .setText("http://ads.example.com/banner/1.html");
        del.findViewById(R.id.unBlack_btn).performClick();
        assertTrue(del.isFinishing());
        assertFalse(BlackUrls.shouldInterceptRequest(AD));
        assertFalse(BlackUrls.shouldInterceptRequest("http://cdn.example.com/other.js"));
    }

    @Test
    public void blackListingACnblogsPageBlocksItsHostOnly() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra("url", "https://www.cnblogs.com/a");
        BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class, open).setup().get();
        shadowOf(b).clickMenuItem(R.id.action_adweb);
        AddBlackUrlActivity add = Robolectric.buildActivity(AddBlackUrlActivity.class, shadowOf(b).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("cnblogs.com", ((com.dalteria.common.widgets.text.MyTextInputLayout) add.findViewById(R.id.mti_hosturl)).getText().toString());
        add.findViewById(R.id.addBlack_btn).performClick();
        assertTrue(add.isFinishing());
        assertFalse(BlackUrls.shouldInterceptRequest("https://www.cnbeta.com/articles/1.htm"));
        assertTrue(BlackUrls.shouldInterceptRequest("https://news.cnblogs.com/n/1")); // its host cnblogs.com too
    }

    @Test
    public void greenListAddsAndRemovesUrlAndHost() {
        String url = "http://slow.example.net/big/page.html";
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AddUnlimitedUrlActivity.class).putExtra(Intent.EXTRA_TEXT, url);
        AddUnlimitedUrlActivity a = Robolectric.buildActivity(AddUnlimitedUrlActivity.class, i).setup().get();
        assertTrue(a.findViewById(R.id.addBlack_btn).isEnabled());
        a.findViewById(R.id.addBlack_btn).performClick();
        assertTrue(a.isFinishing());
        assertTrue(DirectoryHelper.inGreenlist(url, 0));
        assertTrue(DirectoryHelper.inGreenlist("example.net", 0));

        AddUnlimitedUrlActivity d = Robolectric.buildActivity(AddUnlimitedUrlActivity.class, i).setup().get();
        assertFalse(d.findViewById(R.id.addBlack_btn).isEnabled());
        d.findViewById(R.id.unBlack_btn).performClick();
        assertFalse(DirectoryHelper.inGreenlist(url, 0));
        assertFalse(DirectoryHelper.inGreenlist("example.net", 0));
    }

    @Test
    public void blackUrlRules() {
        assertFalse(BlackUrls.shouldInterceptRequest("about:blank"));
        assertTrue(BlackUrls.shouldInterceptRequest(null));
        assertTrue(BlackUrls.shouldInterceptRequest("https://pos.baidu.com/x?y=1"));   // ad fragment
        assertTrue(BlackUrls.shouldInterceptRequest("http://a.test/p?u=doubleclick.net")); // anywhere in the text
        assertTrue(BlackUrls.shouldInterceptRequest("weixin://dl/business"));           // not http
        assertFalse(BlackUrls.shouldInterceptRequest("https://m.baidu.com/s?wd=1"));
        // a listed page matches whatever its query
        DirectoryHelper.inBlacklist("http://b.test/x.html", 1);
        assertTrue(BlackUrls.shouldInterceptRequest("http://b.test/x.html?from=share"));
        assertFalse(BlackUrls.shouldInterceptRequest("http://b.test/y.html"));
    }

    @Test
    public void urlFromSharedText() {
        String[][] cases = {
                {"如何评价？ http://www.zhihu.com/question/123 (分享自知乎网)", "http://www.zhihu.com/question/123"},
                {"标题 https://weibo.test/1 (来自Share微博客户端)", "https://weibo.test/1"},
                {"好文: http://a.test/b.html (分享自@读乐乐App)", "http://a.test/b.html"},
                {"看这个https://c.test/d", "https://c.test/d"},
                {"www.e.test/f.html", "http://www.e.test/f.html"},
        };
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BrowserOpenActivity.class);
        BrowserOpenActivity o = Robolectric.buildActivity(BrowserOpenActivity.class, i).setup().get();
        WebView web = o.findViewById(R.id.webview);
        for (String[] c : cases) {
            o.loadUrl(c[0]);
            assertEquals(c[0], c[1], shadowOf(web).getLastLoadedUrl());
        }
    }
}
