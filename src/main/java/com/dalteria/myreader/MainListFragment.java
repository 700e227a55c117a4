/*
 * Shows a list of app functions registered in a static name-to-activity map, each row with its
 * icon, and starts the matching activity on tap. It also runs backup jobs: a filter passed to the
 * constructor is split on '#' in onResume, and its second part picks an import or export that
 * either runs at once or opens a file or directory chooser. Chooser results return through
 * onSelectDirectory and onSelectFiles, which read the operation type and data tag stored on the
 * last shown dialog in mDirDialog or mFileDialog. Task lists and feed favourites travel as CSV
 * lists of Base64-encoded CSV rows, while offline articles travel as one .dll.zip archive per
 * article directory holding Base64 row files. Long jobs run on AsyncTask background threads and
 * report through the shared snackbar field and through toasts posted to the UI thread.
 */
package com.dalteria.myreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.widgets.dirchooser.DirectoryChooserConfigCsv;
import com.dalteria.common.widgets.dirchooser.DirectoryChooserFragment;
import com.dalteria.common.widgets.filechooser.FileChooserConfigCsv;
import com.dalteria.common.widgets.filechooser.FileChooserFragment;
import com.dalteria.common.widgets.filechooser.IOnSelectCallBack;
import com.dalteria.common.widgets.gridgrag.MenuManageActivity;
import com.dalteria.mybtchat.MyBtChatActivity;
import com.dalteria.myreader.app.CrashHandler;
import com.dalteria.myreader.core.DirectoryHelper;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.db.DataBaseProxy;
import com.dalteria.myreader.db.dao.Mr_FeedFav;
import com.dalteria.myreader.db.dao.Mr_Offline;
import com.dalteria.myreader.db.dao.Mr_TaskList;
import com.dalteria.myreader.func.favorite.AddFavoriteActivity;
import com.dalteria.myreader.func.favorite.FavoriteActivity;
import com.dalteria.myreader.func.feed.FeedActivity;
import com.dalteria.myreader.func.news.NewsActivity;
import com.dalteria.myreader.func.offline.OfflineActivity;
import com.dalteria.myreader.func.selector.FileSelectorActivity;
import com.dalteria.myreader.func.webzip.WebZipActivity;
import com.dalteria.myreader.func.zhihu.ZhihuDailyActivity;
import com.dalteria.myreader.services.ClipBoardService;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.FileUtils;
import com.dalteria.myreader.utils.PatternUtils;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.ToastUtils;
import com.dalteria.myreader.utils.ZipUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class MainListFragment extends Fragment {

    /**
     * Keyed by display name. A LinkedHashMap keeps registration order, which is the order rows
     * appear in the list. Registering an existing name again replaces its class but keeps its
     * first position.
     */
    static Map<String,Class<? extends Activity>> activities=new LinkedHashMap<String,Class<? extends Activity>>();
    /**
     * Icon drawable per display name, filled by registerActivity together with activities so both
     * maps share the same keys.
     */
    static Map<String,Integer> activitieImages=new LinkedHashMap<String,Integer>();

    /**
     * Extra carrying the tapped row's display name to the started activity; the defaultmenu action
     * also uses it.
     */
    public static final String EXTRA_NAME ="function_name";
    public static final String EXTRA_TAGS ="function_tags";
    public static final String EXTRA_FILTER ="function_filter";
    public static final String EXTRA_ARGS ="function_args";
    public static final String EXTRA_QUERY ="function_query";

    static{
        // Runs once at class load, so every list built later holds these eight entries in this
        // order.
        registerActivity("开始菜单", MenuManageActivity.class,R.drawable.icons_moremenus_96);
        registerActivity("离线网页", OfflineActivity.class,R.drawable.icons_offline_96);
        registerActivity("订阅内容", FeedActivity.class,R.drawable.icons_rss_96);
        registerActivity("网页书签", FavoriteActivity.class,R.drawable.icons_favlist_96);
        registerActivity("知乎日报", ZhihuDailyActivity.class,R.drawable.icons_zhihudaily_96);
        registerActivity("国外部落", WebZipActivity.class,R.drawable.icons_zipweb_96);
        registerActivity("随便看看", NewsActivity.class,R.drawable.icons_articles_96);
        registerActivity("蓝牙传送", MyBtChatActivity.class,R.drawable.icons_bluetooth_96);
    }

    /**
     * Set in onCreateView and also the anchor view for every progress Snackbar, so no import or
     * export may run before the view exists.
     */
    private RecyclerView recyclerView;
    /**
     * Action request of the form prefix#action, of which only the segment after the first '#' is
     * read: "x#exportfeed" splits to ["x", "exportfeed"] and picks the feed export. Cleared once
     * handled.
     */
    private String filter;

    /**
     * The filter is acted on at the next onResume.
     */
    public MainListFragment(String filter){
        this.filter=filter;
    }

    /**
     * Leaves filter null, so onResume performs no action.
     */
    public MainListFragment(){
    }

    @Override

    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        // The layout's root must be a RecyclerView, since the inflated view is cast and returned
        // as the fragment's whole view.
        recyclerView = (RecyclerView)inflater.inflate(R.layout.fragment_funclist_list, container, false);
        setupRecyclerView(recyclerView);
        return recyclerView;
    }

    private void setupRecyclerView( RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        // The activity is the Context whose theme supplies the row background; the items are a
        // snapshot of the registered names.
        recyclerView.setAdapter(new SimpleStringRecyclerViewAdapter(getActivity(),getInstalledActivities()));
    }

    /**
     * Both maps are written under the same name, so a registered name always has both a class and
     * an icon.
     */
    public static void registerActivity(String name,Class cls,int imageResId){
        activities.put(name,cls);
        activitieImages.put(name,imageResId);
    }

    /**
     * Binds display names to rows; the class to start and the icon are looked up by name in the
     * static maps when a row is bound or tapped.
     */
    public static class SimpleStringRecyclerViewAdapter extends RecyclerView.Adapter<SimpleStringRecyclerViewAdapter.ViewHolder> {
        private List<String> mValues;
        private int mBackground;
        private final TypedValue mTypedValue = new TypedValue();

        public SimpleStringRecyclerViewAdapter(Context context, List<String> items) {
            // resolveRefs is true, so resourceId holds the final drawable of the theme's
            // selectable background, which is then applied to each new row.
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
            mBackground = mTypedValue.resourceId;
            mValues = items;
        }

        @Override

        public ViewHolder onCreateViewHolder( ViewGroup parent,int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item, parent, false);
            view.setBackgroundResource(mBackground);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder( final ViewHolder holder, int position) {
            // The name is captured as final for the click listener; the holder also keeps it in
            // mBoundString for the extra.
            final String key=mValues.get(position);
            holder.mBoundString = key;
            holder.mTextView.setText(key);

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Context context = v.getContext();
                    // The class is looked up at tap time, so the name must still be registered
                    // then.
                    Intent intent = new Intent(context, activities.get(key));
                    intent.putExtra(EXTRA_NAME, holder.mBoundString);

                    // Needed for startActivity when the view's context is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
            // The icon is a drawable resource id, which Glide loads and scales to fit the
            // ImageView.
            Glide.with(holder.mImageView.getContext())
                    .load(activitieImages.get(key))
                    .fitCenter()
                    .into(holder.mImageView);
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * The row layout must contain an ImageView with id avatar and a TextView with
         * android.R.id.text1.
         */
        public static class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final ImageView mImageView;
            public final TextView mTextView;
            public String mBoundString;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mImageView = (ImageView)view.findViewById(R.id.avatar);
                mTextView = (TextView)view.findViewById(android.R.id.text1);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + mTextView.getText();
            }
        }

        public String getValueAt(int position) {
            return mValues.get(position);
        }
    }

    /**
     * Copies the keys into a new array, so the list keeps registration order and does not change
     * if more names are registered later; only a rebuilt view picks those up.
     */
    private List<String> getInstalledActivities(){
        return Arrays.asList(activities.keySet().toArray(new String[0]));
    }


    /**
     * Opens the add-favourite screen and always returns true.
     */
    public boolean okPressed() throws Exception{

        startActivity(new Intent(getContext(), AddFavoriteActivity.class));
        return true;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The service starts unless the notify_clipboard preference is false; true is passed as
        // the default for an unset preference.
        if (PreferencesUtils.getBoolean(getContext(),"notify_clipboard",true)) {
            Intent serviceIntent = new Intent();
            serviceIntent.setClass(getContext(), ClipBoardService.class);
            getContext().startService(serviceIntent);
        }
    }

    private Snackbar snackbar;

    @Override
    public void onResume() {
        super.onResume();
        // Only a filter whose split yields a second segment reaches the dispatch: "x#" splits to
        // just ["x"]. A filter without such a segment is left in place and ignored.
        if (this.filter!=null && this.filter.length()>0){
            String[] text=this.filter.split("#");
            if (text.length>1){
                if ("importoffline".equalsIgnoreCase(text[1])){
                    try {
                        // The offline article import uses no chooser: doImport reads the fixed
                        // backup folder on a background thread, and the task maps its result to 0
                        // for success and 1 otherwise.
                        new AsyncTask<String, Integer, Integer>() {

                            @Override
                            protected Integer doInBackground(String... params) {
                                try {
                                    return doImport()?0:1;
                                } catch (Exception e) {
                                    CrashHandler.getInstance().handleException(e);
                                    ToastUtils.show(getContext(),"导入失败!"+e.getMessage());
                                }
                                return 1;
                            }

                            @Override
                            protected void onPostExecute(Integer exitCode) {
                                // Exit code 0 means doImport returned true; doImport itself removes
                                // the backup folder once empty, so archives it skipped stay.
                                if (exitCode==0){
                                    File dirFile=new File(DirectoryHelper.getBackupFolder());
                                    if (dirFile.isDirectory()){
                                        ToastUtils.show(getContext(),String.format("离线文章解压完成，大小：%s", FileUtils.getFileSize(dirFile),dirFile));
                                    }
                                }else{
                                    ToastUtils.show(getContext(),"导入失败!");
                                }
                                if (snackbar!=null){
                                    snackbar.dismiss();
                                }
                            }
                        }.execute("");
                    } catch (Exception e) {
                        CrashHandler.getInstance().handleException(e);
                        ToastUtils.show(getContext(),"导入失败!"+e.getMessage());
                    }
                }else if ("exportoffline".equalsIgnoreCase(text[1])){

                    try {
                        doExportOffline();
                    } catch (Exception e) {
                        CrashHandler.getInstance().handleException(e);

                        ToastUtils.show(getContext(),"导出失败!"+e.getMessage());
                    }
                }else if ("importofflinetask".equalsIgnoreCase(text[1])){

                    // Task list import: the file chooser opens in the app data directory and shows
                    // only .tls files. Operation type 4 and the action name as data tag let
                    // onSelectFiles send the pick to doImportOfflineTasks.
                    File sdcardInfo = DirectoryHelper.getAppDataDllDir(true);

                    FileChooserConfigCsv config = new FileChooserConfigCsv();
                    try {
                        config.initialDirectory(sdcardInfo.getCanonicalPath());
                        config.allowReadOnlyDirectory(false);
                        config.allowDisplaySystemFile(false);
                        config.allowNewDirectoryNameModification(true);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Replaces any earlier file chooser reference; onSelectFiles and
                    // onCancelChooser act on this one.
                    mFileDialog = FileChooserFragment.newInstance(config);
                    mFileDialog.setOperType(4);
                    mFileDialog.setData(text[1]);
                    mFileDialog.setFilterExtensions(new String[]{"*.tls"});
                    mFileDialog.show(getActivity().getFragmentManager(), null);

                }else if ("exportofflinetask".equalsIgnoreCase(text[1])){

                    // Task list export: the directory chooser opens at AppData on external storage
                    // with the newest entries first. Type 3 and the data tag make
                    // onSelectDirectory call doExportOfflineTasks with the chosen path.
                    String saveDir= Environment.getExternalStorageDirectory().toString();
                    File sdcardInfo = new File(saveDir+"/AppData/");

                    DirectoryChooserConfigCsv config = new DirectoryChooserConfigCsv();
                    try {
                        config.initialDirectory(sdcardInfo.getCanonicalPath());
                        config.setOrderBy("lastModified","DESC");
                        config.allowReadOnlyDirectory(false);
                        config.allowDisplaySystemFile(false);
                        config.allowNewDirectoryNameModification(true);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    mDirDialog = DirectoryChooserFragment.newInstance(config);
                    mDirDialog.setOperType(3);
                    mDirDialog.setData(text[1]);
                    mDirDialog.show(getActivity().getFragmentManager(), null);

                }else if ("importfeed".equalsIgnoreCase(text[1])){

                    // Same chooser as the task list import, limited to .fls files, so
                    // onSelectFiles sends the pick to doImportFeedFavs.
                    File sdcardInfo = DirectoryHelper.getAppDataDllDir(true);

                    FileChooserConfigCsv config = new FileChooserConfigCsv();
                    try {
                        config.initialDirectory(sdcardInfo.getCanonicalPath());
                        config.allowReadOnlyDirectory(false);
                        config.allowDisplaySystemFile(false);
                        config.allowNewDirectoryNameModification(true);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    mFileDialog = FileChooserFragment.newInstance(config);
                    mFileDialog.setOperType(4);
                    mFileDialog.setData(text[1]);
                    mFileDialog.setFilterExtensions(new String[]{"*.fls"});
                    mFileDialog.show(getActivity().getFragmentManager(), null);


                }else if ("exportfeed".equalsIgnoreCase(text[1])){

                    // Same directory chooser as the task list export; the exportfeed tag makes
                    // onSelectDirectory call doExportFeedFavs.
                    String saveDir= Environment.getExternalStorageDirectory().toString();
                    File sdcardInfo = new File(saveDir+"/AppData/");

                    DirectoryChooserConfigCsv config = new DirectoryChooserConfigCsv();
                    try {
                        config.initialDirectory(sdcardInfo.getCanonicalPath());
                        config.setOrderBy("lastModified","DESC");
                        config.allowReadOnlyDirectory(false);
                        config.allowDisplaySystemFile(false);
                        config.allowNewDirectoryNameModification(true);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    mDirDialog = DirectoryChooserFragment.newInstance(config);
                    mDirDialog.setOperType(3);
                    mDirDialog.setData(text[1]);
                    mDirDialog.show(getActivity().getFragmentManager(), null);

                }else if ("backup".equalsIgnoreCase(text[1])){
                }else if ("defaultmenu".equalsIgnoreCase(text[1])){

                    // Opens the file selector with the preferences label as its name extra.
                    Intent intentTmp = new Intent(getContext(), FileSelectorActivity.class);
                    intentTmp.putExtra(EXTRA_NAME, "首选项");
                    getContext().startActivity(intentTmp);
                }

                // Cleared whether or not the action matched any branch, so returning to the
                // fragment does not run it again.
                filter=null;
            }
        }
    }

    /**
     * Asks for a target directory, starting in the backup folder, then runs doExport there on a
     * background thread. This chooser sets no data tag and handles its result through its own
     * callback, so onSelectDirectory would match neither export branch for it.
     */
    protected void doExportOffline() {
        String saveDir= Environment.getExternalStorageDirectory().toString();
        File sdcardInfo = new File(DirectoryHelper.getBackupFolder()); // where doImport reads

        DirectoryChooserConfigCsv config = new DirectoryChooserConfigCsv();
        try {
            config.initialDirectory(sdcardInfo.getCanonicalPath());
            config.setOrderBy("lastModified","DESC");
            config.allowReadOnlyDirectory(false);
            config.allowDisplaySystemFile(false);
            config.allowNewDirectoryNameModification(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        mDirDialog= DirectoryChooserFragment.newInstance(config);
        mDirDialog.setOperType(3);
        mDirDialog.setCallBack(new IOnSelectCallBack() {
            @Override
            public void onSelect(File... selectedFile) {

                try {

                    new AsyncTask<String, Integer, Integer>() {

                        @Override
                        protected Integer doInBackground(String... params) {
                            try {
                                // Only the first selected directory is exported; a null or empty
                                // selection yields exit code 1.
                                if(selectedFile!=null && selectedFile.length>0){
                                    if(doExport(selectedFile[0])){
                                            return 0;

                                    }
                                }
                                return 1;
                            } catch (Exception e) {
                                CrashHandler.getInstance().handleException(e);
                                ToastUtils.show(getContext(),"导出失败!"+e.getMessage());
                            }
                            return 1;
                        }

                        @Override
                        protected void onPostExecute(Integer exitCode) {
                            if (exitCode==1){
                                ToastUtils.show(getContext(),"导出失败!");
                            }

                            File dirFile=selectedFile[0];
                            // Size and path are shown only after a successful export into a
                            // directory.
                            if (exitCode==0 && dirFile.isDirectory()){
                                ToastUtils.show(getContext(),String.format("离线文章制作完成，大小：%s，保存路径：%s", FileUtils.getFileSize(dirFile),dirFile));
                            }
                            snackbar.dismiss();
                            if (snackbar!=null){
                                snackbar.dismiss();
                            }
                        }
                    }.execute("");
                } catch (Exception e) {
                    CrashHandler.getInstance().handleException(e);
                } finally{
                    // The dialog closes as soon as the task is started, while the export keeps
                    // running in the background.
                    mDirDialog.dismiss();
                }
            }

            @Override
            public void onCancel() {
                mDirDialog.dismiss();
            }
        });
        mDirDialog.show(getActivity().getFragmentManager(), null);
    }

    /** 选择目录回调 */
    public void onSelectDirectory(final String path) {
        // Acts only on a directory chooser of type 3. The stored data tag is read through
        // String.valueOf, so null becomes "null"; it picks the export, and any other tag does
        // nothing. The work runs off the UI thread, and the export methods post their own toasts,
        // so onPostExecute is empty.
        if(mDirDialog != null){
            mDirDialog.dismiss();

            if (mDirDialog.getOperType()==3){
                new AsyncTask<String, Integer, String>() {

                    @Override
                    protected String doInBackground(String... params) {
                        if ("exportofflinetask".equalsIgnoreCase(String.valueOf(mDirDialog.getData()))){
                            doExportOfflineTasks(path);
                        }else if ("exportfeed".equalsIgnoreCase(String.valueOf(mDirDialog.getData()))){
                            doExportFeedFavs(path);
                        }

                        return "";
                    }

                    @Override
                    protected void onPostExecute( String exitCode) {
                    }
                }.execute("");

            }
        }
    }

    /**
     * Last shown choosers; their operation type and data tag tell the selection callbacks which
     * job was requested.
     */
    private DirectoryChooserFragment mDirDialog;
    private FileChooserFragment mFileDialog;
    /** 选择文件回调 */
    public void onSelectFiles(final File[] files) {
        // Only a file chooser of type 4 starts work. Each selected file is imported in turn on one
        // background thread; an IOException on one file is printed and the rest still run.
        if(mFileDialog != null){

            mFileDialog.dismiss();
            if (mFileDialog.getOperType()==4){
                new AsyncTask<String, Integer, String>() {

                    @Override
                    protected String doInBackground(String... params) {
                        if ("importofflinetask".equalsIgnoreCase(String.valueOf(mFileDialog.getData()))){
                            for(File path:files){
                                try {
                                    doImportOfflineTasks(path);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }else if ("importfeed".equalsIgnoreCase(String.valueOf(mFileDialog.getData()))){
                            for(File path:files){
                                try {
                                    doImportFeedFavs(path);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        return "";
                    }

                    @Override
                    protected void onPostExecute( String exitCode) {
                    }
                }.execute("");

            }
        }
    }


    /**
     * Reverses doExportOfflineTasks: the file is a CSV list whose entries each Base64-decode to a
     * CSV map of one task list row. Rows lacking a title or url are skipped, and an entry that
     * fails to decode or store is printed and skipped. Each row has its id cleared and is stored
     * with dbReplace, matched on url and title.
     */
    protected void doImportOfflineTasks(File path) throws IOException {
        if (path!=null && path.exists()){
            // The cancel action nulls snackbar, which the loop checks after each stored row to
            // stop early; rows already stored stay.
            snackbar=Snackbar.make(recyclerView, "开始导入离线任务...", Snackbar.LENGTH_INDEFINITE).setAction("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar.dismiss();
                    snackbar=null;
                }
            });
            snackbar.show();


            String str2Save= FileUtils.readFileToString(path);
            String[] feedUrls = CsvUtil.csvToStringArray(str2Save);
            DataBaseProxy dbProxy=DataBaseProxy.getInstance(getContext());
            for(int i=0;i<feedUrls.length;i++){
                String fUrl=feedUrls[i];
                try {
                    // Decoded with the platform default charset, the same one getBytes() used when
                    // exporting.
                    Map<String, String> taskMap= CsvUtil.csvToMap(new String(Base64.decode(fUrl,Base64.NO_WRAP)));
                    Mr_TaskList taskList=new Mr_TaskList(taskMap);
                    taskList.setId(null);
                    if (!StringUtils.isEmpty(taskList.getTitle()) && !StringUtils.isEmpty(taskList.getUrl())){

                        Map<String, String> conditionMap=new HashMap<>();
                        conditionMap.put("url", taskList.getUrl());
                        conditionMap.put("title", taskList.getTitle());
                        dbProxy.dbReplace(taskList,conditionMap);
                        if(snackbar==null){
                            break;
                        }
                        // The index is zero-based, so the first stored row of 5 shows [0/5].
                        final String snackbarMsg=String.format("正在导入[%s/%s](%s)...",i,feedUrls.length,taskList.getTitle());
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if(snackbar!=null){
                                    snackbar.show();
                                    snackbar.setText(snackbarMsg);
                                }
                            }
                        });

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The count shown is the number of entries in the file, whether or not each was
            // stored.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ToastUtils.show(getContext(),String.format("文件导入成功!%s项目",feedUrls.length));
                    if(snackbar!=null){
                        snackbar.dismiss();
                        snackbar=null;
                    }
                }
            });

        }else{
            ToastUtils.show(getContext(),"文件导入失败,文件不存在");
        }
    }

    /**
     * Same steps as doImportOfflineTasks, applied to feed favourite rows; reverses
     * doExportFeedFavs.
     */
    protected void doImportFeedFavs(File path) throws IOException {
        if (path!=null && path.exists()){

            // As in the task list import, cancelling nulls snackbar and stops the loop after the
            // current row.
            snackbar=Snackbar.make(recyclerView, "开始导入订阅任务...", Snackbar.LENGTH_INDEFINITE).setAction("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar.dismiss();
                    snackbar=null;
                }
            });
            snackbar.show();


            String str2Save= FileUtils.readFileToString(path);
            String[] feedUrls = CsvUtil.csvToStringArray(str2Save);
            DataBaseProxy dbProxy=DataBaseProxy.getInstance(getContext());
            for(int i=0;i<feedUrls.length;i++){
                String fUrl=feedUrls[i];
                try {
                    Map<String, String> hupuMap= CsvUtil.csvToMap(new String(Base64.decode(fUrl,Base64.NO_WRAP)));

                    Mr_FeedFav feedFav=new Mr_FeedFav(hupuMap);
                    feedFav.setId(null);
                    if (!StringUtils.isEmpty(feedFav.getTitle()) && !StringUtils.isEmpty(feedFav.getUrl())){

                        Map<String, String> conditionMap=new HashMap<>();
                        conditionMap.put("url", feedFav.getUrl());
                        conditionMap.put("title", feedFav.getTitle());
                        dbProxy.dbReplace(feedFav,conditionMap);
                        if(snackbar==null){
                            break;
                        }
                        final String snackbarMsg=String.format("正在导入[%s/%s](%s)...",i,feedUrls.length,feedFav.getTitle());
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if(snackbar!=null){
                                    snackbar.show();
                                    snackbar.setText(snackbarMsg);
                                }
                            }
                        });

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ToastUtils.show(getContext(),String.format("文件导入成功!%s项目",feedUrls.length));
                    if(snackbar!=null){
                        snackbar.dismiss();
                        snackbar=null;
                    }
                }
            });

        }else{
            ToastUtils.show(getContext(),"文件导入失败,文件不存在");
        }
    }


    /** 选择文件时取消按钮 */
    public void onCancelChooser() {
        // Dismisses whichever choosers exist. The references are kept, so a later callback still
        // sees their type and tag.
        if(mDirDialog != null){
            mDirDialog.dismiss();
        }
        if(mFileDialog != null){
            mFileDialog.dismiss();
        }
    }

    /**
     * MessageFormat fills {0}-style slots: mFormat("{0} ASC", "updatetime") gives "updatetime
     * ASC".
     */
    public String mFormat(String format, Object... params) {
        return MessageFormat.format(format,params);
    }

    /**
     * Writes every task list row in state 0, 1 or 2, oldest update first, to a .tls file in the
     * chosen directory. Each row becomes a CSV map and is Base64-encoded without line wraps so it
     * fits one field; the encoded rows are then joined as one CSV string that doImportOfflineTasks
     * reads back.
     */
    protected void doExportOfflineTasks(String path) {

        try {

            // Gives "(state = ? or state = ? or state = ?)", with the three values bound from
            // selectionArgs.
            StringBuffer selections = new StringBuffer(mFormat("({0} = ? or {0} = ? or {0} = ?)", "state"));
            String[] selectionArgs = { "0","1","2" };
            String sortOrder=mFormat("{0} ASC", "updatetime");
            DataBaseProxy dbProxy=DataBaseProxy.getInstance(getContext());
            List<Map<String, String>> dataMapList = dbProxy.dbQuery(Mr_TaskList.TABLE_NAME,selections,selectionArgs,sortOrder);

            // The name holds only the day. Because FileWriter truncates, a second export on the
            // same day overwrites the first file.
            File saveFile=new File(path,"TaskLists_"+ DateUtils.getCurrentDate("yyyyMMdd")+".tls");
            FileWriter fileWriter=new FileWriter(saveFile);
            try {
                List<String> feedUrls=new ArrayList<>();
                for(int i=0;i<dataMapList.size();i++){
                    feedUrls.add(Base64.encodeToString(CsvUtil.mapToCsv(dataMapList.get(i)).getBytes(),Base64.NO_WRAP));
                }
                String sData = CsvUtil.stringArrayToCsv(feedUrls.toArray(new String[]{}));
                fileWriter.write(sData);
                fileWriter.flush();
            } finally {
                fileWriter.close();
            }
            // This runs on the AsyncTask thread, so the toast is posted to the UI thread.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ToastUtils.show(getContext(),"文件导出成功!"+String.valueOf(saveFile));
                }
            });
        } catch (Exception e) {
            // Any failure, from the query through the write, is reported to the crash handler and
            // shown as a toast with its message.
            CrashHandler.getInstance().handleException(e);
            final Exception ex=e;
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ToastUtils.show(getContext(),"导出失败!"+ex.getMessage());
                }
            });
        }
    }
    /**
     * Writes feed favourite rows of type 0 to a dated .fls file, in the same encoding as
     * doExportOfflineTasks, for doImportFeedFavs to read back.
     */
    protected void doExportFeedFavs(String path) {

        try {

            DataBaseProxy dbProxy=DataBaseProxy.getInstance(getContext());
            // The value is placed in the text itself, giving "type = 0", so selectionArgs is
            // empty. MessageFormat applies the default locale's number grouping, so in English
            // locales 1000 would appear as "1,000".
            StringBuffer selections = new StringBuffer(format("{0} = {1}","type",0));
            String[] selectionArgs = new String[]{};
            // Sorts by hosturl ascending, then newest update first within each host.
            String sortOrder=format("{0},{1} DESC","hosturl","updatetime");
            List<Map<String, String>> dataMapList = dbProxy.dbQuery(Mr_FeedFav.TABLE_NAME,selections,selectionArgs,sortOrder);

            File saveFile=new File(path,"FeedFavs_"+DateUtils.getCurrentDate("yyyyMMdd")+".fls");
            FileWriter fileWriter=new FileWriter(saveFile);
            try {
                List<String> feedUrls=new ArrayList<>();
                for(int i=0;i<dataMapList.size();i++){
                    feedUrls.add(Base64.encodeToString(CsvUtil.mapToCsv(dataMapList.get(i)).getBytes(),Base64.NO_WRAP));
                }
                String sData = CsvUtil.stringArrayToCsv(feedUrls.toArray(new String[]{}));
                fileWriter.write(sData);
                fileWriter.flush();
            } finally {
                fileWriter.close();
            }
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ToastUtils.show(getContext(),"文件导出成功!"+String.valueOf(saveFile));
                }
            });
        } catch (Exception e) {
            CrashHandler.getInstance().handleException(e);
            final Exception ex=e;
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ToastUtils.show(getContext(),"导出失败!"+ex.getMessage());
                }
            });
        }
    }
    /**
     * Same as mFormat.
     */
    public String format(String format, Object... params) {
        return MessageFormat.format(format,params);
    }


    /**
     * Handles the export and import menu items and returns true for them; any other id returns
     * false. The import path matches the importoffline action in onResume.
     */
    public boolean onOptionsItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_export:
                doExportOffline();
                return true;
            case R.id.action_import:
                new AsyncTask<String, Integer, Integer>() {

                    @Override
                    protected Integer doInBackground(String... params) {
                        try {
                            return doImport()?0:1;
                        } catch (Exception e) {
                            CrashHandler.getInstance().handleException(e);
                            ToastUtils.show(getContext(),"导入失败!"+e.getMessage());
                        }
                        return 1;
                    }

                    @Override
                    protected void onPostExecute(Integer exitCode) {
                        if (exitCode==0){
                            File dirFile=new File(DirectoryHelper.getBackupFolder());
                            if (dirFile.isDirectory()){
                                ToastUtils.show(getContext(),String.format("离线文章解压完成，大小：%s", FileUtils.getFileSize(dirFile),dirFile));
                            }
                        }else{
                            ToastUtils.show(getContext(),"导入失败!");
                        }
                        if (snackbar!=null){
                            snackbar.dismiss();
                        }
                    }
                }.execute("");

                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Imports every .dll.zip archive in the backup folder. Each archive is unpacked into a tmp
     * folder inside the backup folder and must yield one directory holding dll_offline.sql. That
     * row is stored, along with a dll_tasklist.sql row if present, and the directory then moves
     * into the offline folder under the same name. Returns false only when the backup folder is
     * missing; any other failure skips the archive and the method still returns true.
     */
    protected boolean doImport() throws Exception {

        snackbar= Snackbar.make(recyclerView, "开始导入离线文章...", Snackbar.LENGTH_INDEFINITE);
        snackbar.show();
        File backDirFile=new File(DirectoryHelper.getBackupFolder());
        if (!backDirFile.exists()){
            ToastUtils.show(getContext(),"离线文章解压失败!导入文件不存在");
            return false;
        }
        File offlineDirFile=new File(DirectoryHelper.getOfflineFolder());
        File tmpDirFile=new File(backDirFile,"tmp");
        // tmp is created before the listing, so it is counted in zipFiles but skipped by the
        // suffix check.
        tmpDirFile.mkdir();
        DataBaseProxy dbProxy= DataBaseProxy.getInstance(getContext());
        AtomicInteger cnt = new AtomicInteger();
        File[] zipFiles=backDirFile.listFiles();
        for (final File zipFile:zipFiles) {
            if (zipFile.getName().endsWith(".dll.zip")){
                // Emptied before each archive so that only this archive's contents are checked.
                FileUtils.cleanDirectory(tmpDirFile);
                if (ZipUtil.unZip(zipFile.getCanonicalPath(), tmpDirFile.getCanonicalPath())){
                    // Anything other than exactly one top-level entry is skipped. continue
                    // bypasses the delete below, so the archive stays in the backup folder.
                    if (tmpDirFile.list()==null || tmpDirFile.list().length!=1){
                        continue;
                    }

                    File dllDir=tmpDirFile.listFiles()[0];
                    File dllFile=new File(dllDir,"dll_offline.sql");
                    // Without the row file, the unpacked directory is removed and the archive is
                    // kept.
                    if (!dllFile.exists()){
                        FileUtils.deleteDirectory(dllDir);
                        continue;
                    }

                    //保存
                    try {

                        String str2Save= FileUtils.readFileToString(dllFile);
                        Map<String, String> hupuMap= CsvUtil.csvToMap(new String(Base64.decode(str2Save,Base64.NO_WRAP)));

                        Mr_Offline offline=new Mr_Offline(hupuMap);
                        // An empty title or location skips the article, and its directory stays in
                        // tmp until the next cleanup.
                        if (StringUtils.isEmpty(offline.getTitle()) || StringUtils.isEmpty(offline.getLocation())){
                            continue;
                        }

                        // The exported id and update time are blanked before storing; the row is
                        // matched on url and title instead.
                        offline.put("_id", null);
                        offline.put("updatetime", null);
                        Map<String, String> conditionMap=new HashMap<>();
                        conditionMap.put("url", offline.getUrl());
                        conditionMap.put("title", offline.getTitle());
                        dbProxy.dbReplace(offline,conditionMap);
                        File dllFile2=new File(dllDir,"dll_tasklist.sql");
                        if (dllFile2.exists()){
                            str2Save= FileUtils.readFileToString(dllFile2);
                            hupuMap= CsvUtil.csvToMap(new String(Base64.decode(str2Save,Base64.NO_WRAP)));

                            Mr_TaskList taskList=new Mr_TaskList(hupuMap);
                            // A task list without url or title is not registered; the directory
                            // is still moved for the offline row stored above.
                            if (!StringUtils.isEmpty(taskList.getUrl()) && !StringUtils.isEmpty(taskList.getTitle())){
                            taskList.put("_id", null);
                            taskList.put("updatetime", null);

                            // The task list is matched on the offline article's url and title, not
                            // on its own.
                            Map<String, String> conditionMap2=new HashMap<>();
                            conditionMap2.put("url", offline.getUrl());
                            conditionMap2.put("title", offline.getTitle());
                            dbProxy.dbReplace(taskList,conditionMap2);
                            }
                        }
                    } catch (Exception e) {
                        // A failed read, decode or store skips the article, and the archive is
                        // kept.
                        CrashHandler.getInstance().handleException(e);
                        continue;
                    }
                    try {
                        File offDir=new File(offlineDirFile,dllDir.getName());
                        // An existing target directory is merged by copying into it and then
                        // deleting the unpacked copy; otherwise the directory is moved whole.
                        if (offDir.exists()){
                            FileUtils.copyDirectory(dllDir, offDir);
                            FileUtils.deleteDirectory(dllDir);
                        }else{
                            FileUtils.moveDirectory(dllDir, offDir);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                    // cnt counts only articles moved into the offline folder.
                    cnt.incrementAndGet();
                }else{
                    // When unzipping fails, the path named after the archive inside tmp is
                    // deleted, and the archive itself is deleted below.
                    FileUtils.deleteDirectory(new File(tmpDirFile,zipFile.getName()).getCanonicalPath());
                }
                String name=zipFile.getName();
                // Progress shows moved articles against all entries in the backup folder, tmp
                // included: with 3 archives, the first successful move reads [1/4].
                final String snackbarMsg=String.format("正在解压[%s/%s](%s)...",cnt,zipFiles.length,name);

                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if(snackbar!=null){
                            snackbar.show();
                            snackbar.setText(snackbarMsg);
                        }
                    }
                });
                // Reached after a move or a failed unzip; archives skipped by continue are not
                // deleted.
                zipFile.delete();
            }

        }
        // tmp is removed after the loop, whatever happened to each archive.
        FileUtils.deleteDirectory(tmpDirFile);
        if (backDirFile.list()==null || backDirFile.list().length==0){
            FileUtils.deleteDirectory(backDirFile);
        }
        return true;
    }

    /**
     * Builds one .dll.zip per offline article in state 0 or 3, newest _id first, in the chosen
     * directory. For each row whose file_location exists, the row is written as Base64-encoded CSV
     * into dll_offline.sql in the file's parent directory. A dll_tasklist.sql file is added when a
     * task list has the same url, and the parent directory is then zipped. These are the files
     * doImport looks for. Per-row failures go to the crash handler and the loop continues, so the
     * result is true unless the query throws.
     */
    protected boolean doExport(File path) throws Exception {
        snackbar= Snackbar.make(recyclerView, "开始导出离线文章...", Snackbar.LENGTH_INDEFINITE);
        snackbar.show();
        StringBuffer selections = new StringBuffer(MessageFormat.format("({0} = ? or {0} = ?)", "state"));
        String[] selectionArgs = { "0","3" };
        String sortOrder=MessageFormat.format("{0} {1}","_id","DESC");

        DataBaseProxy dbProxy=DataBaseProxy.getInstance(getContext());
        final List<Map<String, String>> dataMapList = dbProxy.dbQuery(Mr_Offline.TABLE_NAME, selections, selectionArgs, sortOrder);

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if(snackbar!=null){
                    snackbar.show();
                    snackbar.setText(String.format("发现%s篇离线文章...",dataMapList.size()));
                }
            }
        });

        for (int k=0;k<dataMapList.size();k++) {
            try {
                Map<String, String> dataMap = dataMapList.get(k);

                String fileName = dataMap.get("file_location");
                File fileObj = new File(fileName);
                // Rows whose file is gone are skipped without a message.
                if (fileObj.exists()) {
                    File dllDir = fileObj.getParentFile();
                    File dllFile = new File(dllDir, "dll_offline.sql");
                    // The row files are written into the article directory itself, so they enter
                    // the archive and also stay in the directory after the export.
                    FileWriter fileWriter = new FileWriter(dllFile);
                    try {
                        // 写入相关标签属性
                        String sData = Base64.encodeToString(CsvUtil.mapToCsv(dataMap).getBytes(), Base64.NO_WRAP);
                        fileWriter.write(sData);
                    } finally {
                        IOUtils.closeQuietly(fileWriter);
                    }

                    Mr_TaskList taskList = MyReaderHelper.findTaskListByUrl(getContext(), dataMap.get("url"));
                    if (taskList != null) {
                        File dllFile2 = new File(dllDir, "dll_tasklist.sql");
                        FileWriter fileWriter2 = new FileWriter(dllFile2);
                        try {
                            // 写入相关标签属性
                            String sData2 = Base64.encodeToString(CsvUtil.mapToCsv(taskList.getAttributeMap()).getBytes(), Base64.NO_WRAP);
                            fileWriter2.write(sData2);
                        } finally {
                            IOUtils.closeQuietly(fileWriter2);
                        }
                    }
                    // k is zero-based, so the first of 10 articles shows [0/10].
                    final String snackbarMsg = String.format("正在压缩[%s/%s](%s)...", k, dataMapList.size(), dllDir.getName());
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            snackbar.setText(snackbarMsg);
                        }
                    });
                    String fName = PatternUtils.replaceInvalidPath(dllDir.getName(), " ");

                    // The archive name is the directory name passed through
                    // PatternUtils.replaceInvalidPath with a space as replacement, plus .dll.zip,
                    // the suffix doImport filters on.
                    File zipFile = new File(path, fName + ".dll.zip");
                    ZipUtil.zip(dllDir.getCanonicalPath(), zipFile.getCanonicalPath());
                }
            } catch (Exception e) {
                CrashHandler.getInstance().handleException(e);
            }
        }
        return true;
    }
}
