/*
 * Posts one GitHub issue assembled from nine string parameters, labeled with the label from
 * getGithubLabel(0), while a progress dialog shows this batch's position. The index, total and
 * data list come from the constructor and are used only to build the dialog text. The result is
 * "true" on success or the toString of the IOException. onPostExecute dismisses the dialog and
 * then either returns quietly (finishing the activity below API 21) or shows a bad-credentials or
 * generic error dialog.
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.egit.github.core.Issue;
import org.eclipse.egit.github.core.Label;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.IssueService;

public class SendFeedNewsIssueTask extends AsyncTask<String, Integer, String> {

    Context mContext;

    Activity mActivity;

    /**
     * Only its size is read, for the progress message.
     */
    List<Map<String, String>> mDataList;

    int mIndex;
    int mTotal;
    ProgressDialog progress;
    public SendFeedNewsIssueTask(Context context, Activity activity,
                                 int index, int total, List<Map<String, String>> dataList) {
        super();
        this.mContext = context;
        this.mActivity = activity;
        this.mDataList = dataList;
        this.mIndex = index;
        this.mTotal = total;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Example: index 2, total 5 and a list of 40 maps give progress [2/5] with 40 items in
        // total.
        String message = String.format("任务批次进度[%s/%s]，总共%s条新鲜事...", mIndex, mTotal, mDataList.size());
        progress = ProgressDialog.show(mContext, "正在分享新鲜事", message, true);

    }
    @Override
    protected String doInBackground(String... params) {
        // Username, Password, Subject, Environment, Log, owner_name, repo_name, signature, oauth_token
        String usernameOrToken = params[0];
        // params must hold nine entries; a shorter array throws ArrayIndexOutOfBoundsException
        // when index 8 is read.
        String password = params[1];
        String subject = params[2];
        String environment = params[3];
        String log = params[4];
        String owner = params[5];
        String reponame = params[6];
        String signature = params[7];
        String oauthToken = params[8];

        // The OAuth2 token wins when it is not blank; otherwise the username and password are used
        // as basic credentials.
        IssueService service = StringUtils.isNoneBlank(oauthToken) ? new IssueService(new GitHubClient().setOAuth2Token(oauthToken)) :
                new IssueService(new GitHubClient().setCredentials(usernameOrToken, password));
        // Creating the issue should throw an exception if authorization failed.
        StringBuffer body = new StringBuffer()
                .append("#").append(environment).append("\r\n\n")
                .append(log).append("\r\n\n")
                .append("#").append(signature).append("\r\n");
        // The body is the environment as a "#" heading, the log text, then the signature as a "#"
        // heading, separated by CRLF and a blank line.
        Issue issue = new Issue().setTitle(subject).setBody(body.toString());
        try {
            List<Label> labels = new ArrayList<Label>();
            // Offset 0 gives the same label that FetchFeedNewsIssuesTask queries first, so an
            // issue sent here is found by its today's-label query.
            Label label = MyReaderHelper.getGithubLabel(0);

            labels.add(label);
            issue.setLabels(labels);
            issue = service.createIssue(owner, reponame, issue);
        } catch (IOException e) {
            e.printStackTrace();
            // The exception's toString is returned so onPostExecute can recognise the 401
            // credentials message by exact text.
            return String.valueOf(e.toString());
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
        // The dialog is dismissed first in each branch, because it was shown in onPreExecute
        // regardless of the outcome.
        if (result.equals(String.valueOf(true))) {
            progress.dismiss();
            if (Build.VERSION.SDK_INT < 21) {
                ((Activity) mContext).finish();
            }
        } else if (result.equals("org.eclipse.egit.github.core.client.RequestException: Bad credentials (401)")) {
            progress.dismiss();
            // "Try again" only closes the dialog, leaving the activity open for another attempt.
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
            new AlertDialog.Builder(mContext)
                    .setTitle("新鲜事分享失败")
                    .setMessage("无法预料的错误，要不等会再试试？")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Confirming the generic failure dialog finishes the activity, which
                        // requires mContext to be an Activity.
                        public void onClick(DialogInterface dialog, int id) {
                            ((Activity) mContext).finish();
                        }
                    })
                    .setIcon(R.drawable.gittyreporter_ic_mood_bad_black_24dp)
                    .show();
        }
    }
}
