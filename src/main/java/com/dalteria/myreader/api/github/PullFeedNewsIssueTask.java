/*
 * Posts each entry of a list of feed-news texts as its own GitHub issue, one batch at a time,
 * while a progress dialog shows which batch is being sent. Issues go to owner "myreader" in a
 * repository named "myreader" plus the current year, and each carries the label from
 * getGithubLabel(0). The execute parameters are not read; all input comes from the constructor.
 * The result string is "true" after all batches succeed, or the toString of the first IOException.
 * onPostExecute uses it to pick between closing quietly, a bad-credentials dialog and a generic
 * error dialog.
 */
package com.dalteria.myreader.api.github;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import com.dalteria.myreader.R;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.utils.DateUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.egit.github.core.Issue;
import org.eclipse.egit.github.core.Label;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.IssueService;

public class PullFeedNewsIssueTask extends AsyncTask<String, Integer, String> {

    Context mContext;
    Activity mActivity;

    List<String> mFeedNewsList;
    /**
     * Only shown in the dialog text; it is not checked against the list contents.
     */
    int mNewsCount;
    /**
     * Created on the UI thread in onPreExecute and dismissed in every branch of onPostExecute.
     */
    ProgressDialog progress;

    public PullFeedNewsIssueTask(Context context, Activity activity,
                                 List<String> feedNewsList, int newCount) {
        super();
        this.mContext = context;
        this.mActivity = activity;
        this.mFeedNewsList = feedNewsList;
        this.mNewsCount = newCount;

    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Example: 3 batches and 25 news items give a message with batch count 3 and total 25.
        String message = String.format("任务批次数[%s]，总共%s条新鲜事...", mFeedNewsList.size(), mNewsCount);
        progress = ProgressDialog.show(mContext, "正在分享新鲜事", message, true);
    }

    @Override
    protected String doInBackground(String... params) {
        // The device tag built from Build.MODEL and Build.USER becomes the first heading line of
        // every issue body.
        String device = String.format("via %s_%s", Build.MODEL, Build.USER);
        // The repository name is "myreader" followed by the four-digit current year, so issues
        // land in a separate repository each year.
        String today = "myreader" + DateUtils.getCurrentDate("yyyy");
        String buildDate = MyReaderHelper.getBuildInfo();
        String oauthToken = "YOUR_GITHUB_OAUTH_TOKEN";

        // Because oauthToken is a non-blank literal, the OAuth2 client is the one built.
        IssueService service = StringUtils.isNoneBlank(oauthToken) ? new IssueService(new GitHubClient().setOAuth2Token(oauthToken)) :
                new IssueService(new GitHubClient().setCredentials("", ""));
        // Creating the issue should throw an exception if authorization failed.
        for (int ii = 0; ii < mFeedNewsList.size(); ii++) {
            // The dialog is updated only while the activity is alive, so no update is posted to a
            // window that is being torn down.
            if (progress != null && mActivity != null && !mActivity.isFinishing()) {
                final String message = String.format("任务批次进度[%s/%s]，总共%s条新鲜事...", ii + 1, mFeedNewsList.size(), mNewsCount);
                // The dialog must be changed on the UI thread; doInBackground runs on a worker
                // thread, so the update is posted.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.setMessage(message);
                    }
                });
            }
            String newsBody = mFeedNewsList.get(ii);
            // Body layout: "#" plus device tag, a blank line, the news text, a blank line, then
            // the app signature heading.
            StringBuffer body = new StringBuffer()
                    .append("#").append(device).append("\r\n\n")
                    .append(newsBody).append("\r\n\n")
                    .append("#").append("@读乐乐App").append("\r\n");

            // The title is a seconds-resolution timestamp plus a letter suffix only when there are
            // several batches. Example: with 3 batches, ii = 1 yields "_B"; a single batch has no
            // suffix. The build info follows in brackets.
            String subject = String.format("dulelenews_v%s%s[%s]",
                    DateUtils.getCurrentDate("yyyyMMddHHmmss"), mFeedNewsList.size() > 1 ? "_" + (char) ('A' + ii) : "",
                    buildDate);

            Issue issue = new Issue().setTitle(subject).setBody(body.toString());
            try {
                List<Label> labels = new ArrayList<Label>();
                Label label = MyReaderHelper.getGithubLabel(0);

                labels.add(label);
                issue.setLabels(labels);
                // Issues are created one after another on this thread; each call blocks until the
                // server answers or throws.
                issue = service.createIssue("myreader", today, issue);
            } catch (IOException e) {
                e.printStackTrace();
                // The first failure stops the loop, so later batches are not sent, while issues
                // already created remain. The exception text becomes the result that onPostExecute
                // matches.
                return String.valueOf(e.toString());
            }
        }
        return String.valueOf(true);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(final String result) {
        super.onPostExecute(result);
        if (result.equals(String.valueOf(true))) {
            progress.dismiss();
            if (Build.VERSION.SDK_INT < 21) {
                ((Activity) mContext).finish();
            }
        } else if (result.equals("org.eclipse.egit.github.core.client.RequestException: Bad credentials (401)")) {
            progress.dismiss();
            new AlertDialog.Builder(mContext)
                    .setTitle("Unable to send report")
                    .setMessage("非法访问：用户名或密码错误.")
                    .setPositiveButton("Try again", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setIcon(R.drawable.gittyreporter_ic_mood_bad_black_24dp)
                    .show();
        } else {
            progress.dismiss();
            // Unlike the fetch task, this dialog appends the raw failure text under the message.
            new AlertDialog.Builder(mContext)
                    .setTitle("新鲜事分享失败")
                    .setMessage("无法预料的错误，要不等会再试试？" + "\n\n" + result)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Confirming finishes the activity, which requires mContext to be an
                        // Activity.
                        public void onClick(DialogInterface dialog, int id) {
                            ((Activity) mContext).finish();
                        }
                    })
                    .setIcon(R.drawable.gittyreporter_ic_mood_bad_black_24dp)
                    .show();
        }
    }
}
