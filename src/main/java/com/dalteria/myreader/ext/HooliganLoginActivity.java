/*
 * Completes a login flow inside the inherited browser. When the finished page matches the start
 * URL, it tells FeedNewsService that login finished, optionally stores a feed favourite for that
 * URL, and returns OK with request code 1001. Any other finished page cancels with code 1001,
 * after first opening that page in the browser activity when the check-login flag is set.
 */
package com.dalteria.myreader.ext;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.db.dao.Mr_FeedFav;
import com.dalteria.myreader.services.FeedNewsService;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.PatternUtils;

import java.util.HashMap;
import java.util.Map;

public class HooliganLoginActivity extends HooliganBrowserActivity {
	private boolean isOpenLoginUrl;

	@Override
	protected void onCreateContent(Bundle savedInstanceState) {
		super.onCreateContent(savedInstanceState);
		if (savedInstanceState == null) {
			// On restore, the saved value is used, falling back to the intent extra and then to
			// false.
			isOpenLoginUrl = getIntent().getBooleanExtra("myreader.EXTRA_CHECK_LOGIN", false);
		} else {
			isOpenLoginUrl = savedInstanceState.getBoolean("myreader.EXTRA_CHECK_LOGIN", getIntent().getBooleanExtra("myreader.EXTRA_CHECK_LOGIN", false));
		}
	}
	
	@Override
	public void this_onPageFinished(WebView view, String url) {
		// Compared with isSameUrl rather than equals.
		if (PatternUtils.isSameUrl(mUrl, url)) {
			Intent serviceTask = new Intent(HooliganLoginActivity.this, FeedNewsService.class);
			// The flag is sent as the string "true", not as a boolean extra.
			serviceTask.putExtra("LOGIN_FINISHED", String.valueOf(true));
			serviceTask.putExtra("URL", url);
			startService(serviceTask);
			if (isOpenLoginUrl) {
				final Mr_FeedFav feedFav = new Mr_FeedFav();
				feedFav.setTitle("测试");
				feedFav.setUrl(url);
				feedFav.setHref(url);
				feedFav.setAuthor("读乐乐");
				feedFav.setHostUrl(mHostUrl);
				feedFav.setType(0);
				feedFav.setUpdateTime(DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
				Map<String, String> keys = new HashMap<String, String>();
				keys.put("url", feedFav.getUrl());
				keys.put("hosturl", feedFav.getHostUrl());
				keys.put("href", feedFav.getHref());
				keys.put("type", String.valueOf(feedFav.getType()));
				// url, hosturl, href and type are passed as the key columns for the replace.
				getDatabase().dbReplace(feedFav, keys);
			}
			MyReaderHelper.okFinish(this, getIntent(), 1001);
		}else {
			if (isOpenLoginUrl) {
				MyReaderHelper.openBrowserActivity(this, url);
			}
			MyReaderHelper.cancelFinish(this, getIntent(), 1001);
		}
	}

	@Override
	public void this_GetSource(String url, String clientHtml) {
		super.this_GetSource(url, clientHtml);
		// Closes the activity as soon as the base class has handled the source.
		finish();
	}
}
