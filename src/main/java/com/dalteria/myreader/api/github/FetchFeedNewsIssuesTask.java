/*
 * Background task that reads open GitHub issues for up to three day labels (today, yesterday and
 * the day before) from a repository named in the parameters. It passes each non-empty batch to
 * processIssues. Two preference entries are kept between runs: the date of the last fetch and the
 * set of labels already queried. When both show a label was covered today, the two earlier days
 * are skipped. The processIssues, setProgress and processNothing hooks are empty here, so a
 * subclass overrides them to act on the results.
 */
package com.dalteria.myreader.api.github;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import com.dalteria.myreader.R;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.PreferencesUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.egit.github.core.Issue;
import org.eclipse.egit.github.core.Label;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.IssueService;

public class FetchFeedNewsIssuesTask extends AsyncTask<String, Integer, String> {

    Context mContext;

    Activity mActivity;

    public FetchFeedNewsIssuesTask(Context context, Activity activity) {
        super();
        this.mContext = context;
        this.mActivity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        // params must hold at least five entries in this order: username or token, password,
        // owner, repository name, OAuth token.
        String usernameOrToken = params[0];
        String password = params[1];
        String owner = params[2];
        String reponame = params[3];
        String oauthToken = params[4];
        // The OAuth2 client is chosen when the token is non-null and not just whitespace;
        // otherwise basic username/password credentials are used.
        IssueService service = StringUtils.isNoneBlank(oauthToken) ? new IssueService(new GitHubClient().setOAuth2Token(oauthToken)) :
                new IssueService(new GitHubClient().setCredentials(usernameOrToken, password));
        try {

            Map<String, String> filterData = new HashMap<String, String>();
            filterData.put(IssueService.FILTER_STATE, IssueService.STATE_OPEN);
            Set<String> fetchedLabels = PreferencesUtils.getStringSet(mContext, "FETCHED_LABELS");
            String lastFetchedDate = PreferencesUtils.getString(mContext, "FetchedIssuesFlag", "");

            String today = DateUtils.getCurrentDate("yyyyMMdd");
            int totalFetchedSize = 0;
            // The saved set is cleared once it passes 1024 entries, so it cannot grow without
            // limit; after a clear, the earlier days are queried again.
            if (fetchedLabels.size() > 1024) {
                fetchedLabels.clear();
            }
            // offset 0, 1 and 2 select the labels from getGithubLabel(0), getGithubLabel(-1) and
            // getGithubLabel(-2).
            for (int offset = 0; offset < 3; offset++) {
                String taskName = offset == 0 ? "今天": offset == 1 ? "昨天" : "前天";
                setProgress(String.format("正在获取%s的新鲜事...", taskName));
                Label label = MyReaderHelper.getGithubLabel(-offset);
                String labelName = label.getName();
                // Today is always fetched; earlier days only if not fetched yet today
                if (offset != 0 && today.equals(lastFetchedDate) && fetchedLabels.contains(labelName)) {
                    // Example: on a second run on the same day, yesterday's and the day before's
                    // labels are already in the set and skipped, so only today's label is queried
                    // again.
                    continue;
                }
                PreferencesUtils.putString(mContext, "FetchedIssuesFlag", today);
                filterData.put(IssueService.FILTER_LABELS, labelName); // offset=0: today; -1: yestoday; -2: before yestoday
                List<Issue> issues = service.getIssues(owner, reponame, filterData);
                if (issues != null && issues.size() > 0) {
                    // The negated offset (0, -1, -2) tells the hook which day the batch belongs
                    // to.
                    processIssues(issues, -offset);
                    totalFetchedSize += issues.size();
                }
                // The label is recorded even when no issues came back, so an empty day is also
                // skipped for the rest of today.
                fetchedLabels.add(filterData.get(IssueService.FILTER_LABELS));
            }
            // The set is saved only after the loop finishes; an IOException jumps past this, and
            // labels added in memory during this run are not stored.
            PreferencesUtils.putStringSet(mContext, "FETCHED_LABELS", fetchedLabels);

            // processNothing runs only when every query made in this run returned no issues.
            if (totalFetchedSize == 0) {
                processNothing();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The result is "true" whether or not the requests succeeded; failures are only printed.
        return String.valueOf(true);
    }

    protected void processNothing() {
    }

    /**
     * Called from doInBackground on the worker thread, so an override must post any view change to
     * the UI thread.
     */
    protected void setProgress(String message) {

    }

    protected void processIssues(List<Issue> items, int offset) {
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(final String result) {
        super.onPostExecute(result);
        // On API levels below 21 the context must be an Activity, because it is cast and finished.
        if (result.equals(String.valueOf(true))) {
            if (Build.VERSION.SDK_INT < 21) {
                ((Activity) mContext).finish();
            }
        } else if (result.equals("org.eclipse.egit.github.core.client.RequestException: Bad credentials (401)")) {
            // Matches the exact toString text of the egit RequestException for HTTP 401.
            new AlertDialog.Builder(mContext)
                    .setTitle("Unable to send report")
                    .setMessage("非法访问：用户名或密码错误.")
                    .setPositiveButton("Try again", new DialogInterface.OnClickListener() {
                        // Does nothing beyond the dialog's default dismissal, so the activity
                        // stays open.
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setIcon(R.drawable.gittyreporter_ic_mood_bad_black_24dp)
                    .show();
        } else {
            new AlertDialog.Builder(mContext)
                    .setTitle("新鲜事分享失败")
                    .setMessage("无法预料的错误，要不等会再试试？")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Closing this dialog also finishes the activity; the cast requires the
                        // context to be an Activity.
                        public void onClick(DialogInterface dialog, int id) {
                            ((Activity) mContext).finish();
                        }
                    })
                    .setIcon(R.drawable.gittyreporter_ic_mood_bad_black_24dp)
                    .show();
        }
    }
}
