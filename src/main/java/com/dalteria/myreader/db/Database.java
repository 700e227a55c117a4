/*
 * SQLite helper for the reader's data. It creates all app tables and indexes, and on upgrade it
 * rebuilds them: each table is renamed to a _tmp copy, the schema is recreated, the columns the
 * old table had are copied back, and the copy is dropped. Rows travel as maps: a DAO supplies a
 * table name and an attribute map, toContentValues converts that map, and queries return one
 * LinkedHashMap per row. Where maps become "key=? and key=?" clauses whose arguments are joined
 * with semicolons and split back into an array, and dbReplace layers update-then-insert on these.
 */
package com.dalteria.myreader.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dalteria.common.csv.CsvUtil;
import com.dalteria.myreader.db.dao.IReaderDao;
import com.dalteria.myreader.db.dao.Mr_Favorite;
import com.dalteria.myreader.db.dao.Mr_Feed;
import com.dalteria.myreader.db.dao.Mr_FeedFav;
import com.dalteria.myreader.db.dao.Mr_FeedNews;
import com.dalteria.myreader.db.dao.Mr_FeedSrc;
import com.dalteria.myreader.db.dao.Mr_ImageFolder;
import com.dalteria.myreader.db.dao.Mr_Offline;
import com.dalteria.myreader.db.dao.Mr_RssFeed;
import com.dalteria.myreader.db.dao.Mr_RssItem;
import com.dalteria.myreader.db.dao.Mr_TaskList;
import com.dalteria.myreader.db.dao.Mr_WebPost;
import com.dalteria.myreader.db.dao.Mr_WebSite;
import com.dalteria.myreader.db.dao.Mr_ZhihuNews;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.share.fileserver.db.dao.Mr_FileServer;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Database extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "MyReader.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on an existing database, which copies all
     * data through the _tmp tables.
     */
    private static int DATABASE_VERSION = 66;
    private Context context;

    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    public Context getContext() {
        return context;
    }


    /**
     * Runs for a fresh database and again from onUpgrade after the old tables were renamed, so it
     * executes while the _tmp tables still exist.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(Mr_Offline.CREATE_TABLE_SQL);
        db.execSQL(Mr_Offline.CREATE_INDEX_SQL);

        db.execSQL(Mr_TaskList.CREATE_TABLE_SQL);
        db.execSQL(Mr_Feed.CREATE_TABLE_SQL);
        db.execSQL(Mr_FeedFav.CREATE_TABLE_SQL);
        db.execSQL(Mr_Favorite.CREATE_TABLE_SQL);
        db.execSQL(Mr_FeedSrc.CREATE_TABLE_SQL);
        db.execSQL(Mr_FeedNews.CREATE_TABLE_SQL);
        db.execSQL(Mr_WebSite.CREATE_TABLE_SQL);
        db.execSQL(Mr_WebPost.CREATE_TABLE_SQL);
        db.execSQL(Mr_ZhihuNews.CREATE_TABLE_SQL);
        db.execSQL(Mr_RssFeed.CREATE_TABLE_SQL);
        db.execSQL(Mr_RssItem.CREATE_TABLE_SQL);
        db.execSQL(Mr_RssItem.CREATE_INDEX_SQL);
        db.execSQL(Mr_FileServer.CREATE_TABLE_SQL);
        db.execSQL(Mr_FileServer.CREATE_INDEX_SQL);
        db.execSQL(Mr_ImageFolder.CREATE_TABLE_SQL);
        db.execSQL(Mr_ImageFolder.CREATE_INDEX_SQL);

        onInitTableData(db);
    }

    /**
     * The old and new version numbers are ignored, and every upgrade does the same full rebuild.
     * The copy phase needs both the _tmp tables from the first phase and the tables onCreate
     * makes, so the three phases must run in this order.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i1) {
        alterTmpTable(db, Mr_TaskList.TABLE_NAME);
        alterTmpTable(db, Mr_Favorite.TABLE_NAME);
        alterTmpTable(db, Mr_Feed.TABLE_NAME);
        alterTmpTable(db, Mr_FeedSrc.TABLE_NAME);
        alterTmpTable(db, Mr_FeedNews.TABLE_NAME);
        alterTmpTable(db, Mr_FeedFav.TABLE_NAME);
        alterTmpTable(db, Mr_Offline.TABLE_NAME);
        alterTmpTable(db, Mr_WebPost.TABLE_NAME);
        alterTmpTable(db, Mr_WebSite.TABLE_NAME);
        alterTmpTable(db, Mr_ZhihuNews.TABLE_NAME);
        alterTmpTable(db, Mr_RssFeed.TABLE_NAME);
        alterTmpTable(db, Mr_RssItem.TABLE_NAME);
        alterTmpTable(db, Mr_FileServer.TABLE_NAME);
        alterTmpTable(db, Mr_ImageFolder.TABLE_NAME);

        this.onCreate(db);

        insertNewTable(db, Mr_TaskList.TABLE_NAME);
        insertNewTable(db, Mr_Favorite.TABLE_NAME);
        insertNewTable(db, Mr_Feed.TABLE_NAME);
        insertNewTable(db, Mr_FeedSrc.TABLE_NAME);
        insertNewTable(db, Mr_FeedNews.TABLE_NAME);
        insertNewTable(db, Mr_FeedFav.TABLE_NAME);
        insertNewTable(db, Mr_Offline.TABLE_NAME);
        insertNewTable(db, Mr_WebPost.TABLE_NAME);
        insertNewTable(db, Mr_WebSite.TABLE_NAME);
        insertNewTable(db, Mr_ZhihuNews.TABLE_NAME);
        insertNewTable(db, Mr_RssFeed.TABLE_NAME);
        insertNewTable(db, Mr_RssItem.TABLE_NAME);
        insertNewTable(db, Mr_FileServer.TABLE_NAME);
        insertNewTable(db, Mr_ImageFolder.TABLE_NAME);
    }

    /**
     * Copies rows from table_tmp into the new table using only the columns the old table had, so
     * columns new in the schema take their defaults. Example: if table_tmp has _id and title, the
     * statement becomes INSERT INTO table (list) SELECT list FROM table_tmp, with the list built
     * from those two names.
     */
    private void insertNewTable(SQLiteDatabase db, String table) {
        try {
            String tmpTableAttrs = "*";
            try {
                // limit 0 returns no rows but still reports column names, so the old schema is
                // read without scanning data.
                Cursor cursor = db.rawQuery(format("select * from {0} limit 0", table + "_tmp"), null);
                if (cursor != null && cursor.getColumnCount() > 0) {
                    String[] feeds = new String[cursor.getColumnCount()];
                    for (int i=0, A=cursor.getColumnCount(); i<A; i++) {
                        feeds[i] = cursor.getColumnName(i);
                    }
                    tmpTableAttrs = CsvUtil.stringArrayToCsv(feeds);
                }
                cursor.close();
            } catch (Exception e) {
            }
            // {2} appears twice in the pattern, so MessageFormat places the same column list in
            // both the insert and the select.
            db.execSQL(format("INSERT INTO {0} ({2}) SELECT {2} FROM {1}", table, table + "_tmp", tmpTableAttrs));
            // The copy is dropped only after the insert succeeds. If the insert throws, table_tmp
            // remains, and alterTmpTable drops it at the next upgrade before renaming.
            db.execSQL("DROP TABLE IF EXISTS " + table + "_tmp");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A SQLiteException is swallowed, so a table that does not exist yet is skipped, and onCreate
     * then creates it empty.
     */
    private void alterTmpTable(SQLiteDatabase db, String table) {
        try {
            // A leftover table_tmp must go first, otherwise the rename would fail on the taken
            // name.
            db.execSQL("DROP TABLE IF EXISTS " + table + "_tmp");
            db.execSQL(format("ALTER TABLE {0} RENAME TO {1}", table, table + "_tmp"));
            // An index keeps its name and follows its table through a rename, so this drop frees
            // the table_INDEX name before onCreate runs; a missing index raises SQLiteException,
            // which is ignored.
            db.execSQL("DROP INDEX " + table + "_INDEX");
        } catch (SQLiteException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * MessageFormat fills {0}, {1} and {2} from paras in order.
     */
    private String format(String pattern, Object... paras) {
        return MessageFormat.format(pattern, paras);
    }


    public void onInitTableData(SQLiteDatabase database) {

    }

    public List<Map<String, String>> dbQuery(String tableName, StringBuffer selection, String[] selectionArgs) {
        return dbQuery(tableName, selection, selectionArgs, null);
    }

    /**
     * toString is called on selection, so it must not be null; order may be null. Errors from
     * db.query reach the caller, while the cursor opened here is closed in finally.
     */
    public List<Map<String, String>> dbQuery(String tableName, StringBuffer selection, String[] selectionArgs, String order) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(tableName, null, selection.toString(), selectionArgs, null, null, order);
        try {
            return dbFetchCursor(cursor);
        } catch (Exception e) {
            Log.e(Database.class.getSimpleName(), e.getMessage(), e);
        } finally {
            cursor.close();
        }
        return Collections.emptyList();
    }

    public List<Map<String, String>> dbQuery(String sql) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        try {
            return dbFetchCursor(cursor);
        } catch (Exception e) {
            Log.e(Database.class.getSimpleName(), e.getMessage(), e);
        } finally {
            cursor.close();
        }
        return new ArrayList<>();
    }

    /**
     * Walks from the first row and builds one LinkedHashMap per row, so column order is kept. _id
     * is read with getInt and turned into text, and every other column is read with getString. If
     * reading fails partway, the rows read so far are returned.
     */
    private List<Map<String, String>> dbFetchCursor(Cursor cursor) {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        try {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                int columnCount = cursor.getColumnCount();
                Map<String, String> node = new LinkedHashMap<String, String>();
                for (int i = 0; i < columnCount; i++) {
                    if ("_id".equals(cursor.getColumnName(i))) {
                        node.put(cursor.getColumnName(i), String.valueOf(cursor.getInt(i)));
                    } else {
                        node.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
                result.add(node);
            }
        } catch (Exception e) {
            Log.e(Database.class.getSimpleName(), e.getMessage(), e);
        }
        return result;
    }

    /**
     * Each value must be a byte[], stored as a blob, or a String; any other type fails the cast.
     */
    public void dbInsert(String table, Map<String, Object> mr_offline) {

        ContentValues values = new ContentValues();
        for (Map.Entry<String, Object> entry : mr_offline.entrySet()) {
            if (entry.getValue() instanceof byte[]) {
                values.put(entry.getKey(), (byte[])entry.getValue());
            } else {
                values.put(entry.getKey(), (String) entry.getValue());
            }
        }
        dbInsert(table, values);
    }

    public long dbInsert(String table, ContentValues values) {
        return dbInsert(this.getWritableDatabase(), table, values);
    }

    /**
     * updatetime and timestamp are filled with the current time only when the caller left them
     * unset, so explicit values win. The result is insert's row id, which SQLiteDatabase reports
     * as -1 on failure.
     */
    public long dbInsert(SQLiteDatabase db, String table, ContentValues values) {
        if (values.get("updatetime") == null) {
            values.put("updatetime", DateUtils.getCurrentTime());
        }
        if (values.get("timestamp") == null) {
            values.put("timestamp", DateUtils.getCurrentTime());
        }
        return db.insert(table, null, values);
    }

    public long dbReplace(SQLiteDatabase db, String table, ContentValues values) {
        // SQLite REPLACE removes a row that conflicts on a unique key and inserts the new one.
        // This differs from dbReplace with a DAO, which tries an update first.
        return db.replace(table, null, values);
    }

    public int dbDelete(String tableName, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(tableName, whereClause, whereArgs);
    }

    /**
     * Example: whereMap {url=a, title=b} gives the clause "url=? and title=?" and args "a;b",
     * split into ["a","b"]. One loop writes each key and its value, so placeholders and arguments
     * stay paired.
     */
    public int dbDelete(String tableName, Map<String, String> whereMap) {
        SQLiteDatabase db = this.getWritableDatabase();
        StringBuffer whereArgs  = new StringBuffer();
        StringBuffer whereClause  = new StringBuffer();
        for (Map.Entry<String, String> entry : whereMap.entrySet()) {
            if (whereClause.length() > 0) {
                whereClause.append(" and ");
                whereArgs.append(";");
            }
            whereClause.append(String.format("%s=?", entry.getKey()));
            whereArgs.append(entry.getValue());
        }
        return db.delete(tableName, whereClause.toString(), whereArgs.toString().split(";"));
    }

    public int dbUpdate(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
        return dbUpdate(this.getWritableDatabase(),  tableName, values, whereClause, whereArgs);
    }

    public int dbUpdate(SQLiteDatabase db, String tableName, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(tableName, values, whereClause, whereArgs);
    }




    /**
     * Keys starting with # are skipped and never sent as columns.
     */
    public ContentValues toContentValues(Map<String, String> map) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getKey().startsWith("#")) {
                continue;
            } else {
                values.put(entry.getKey(), entry.getValue());
            }
        }
        return values;
    }

    public long dbAdd(IReaderDao dao) {
        return dbInsert(dao.getName(), (toContentValues(dao.getAttributeMap())));
    }

    public long dbAdd(SQLiteDatabase db, IReaderDao dao) {
        return dbInsert(db, dao.getName(), (toContentValues(dao.getAttributeMap())));
    }

    public int dbUpdate(IReaderDao dao, IReaderDao whereDao) {
        return dbUpdate(dao, whereDao.getAttributeMap());
    }

    public int dbUpdate(IReaderDao dao, Map<String, String> whereMap) {
        return dbUpdate(this.getWritableDatabase(), dao, whereMap);
    }

    /**
     * Every DAO attribute that is not #-prefixed is written, including columns that also appear in
     * whereMap.
     */
    public int dbUpdate(SQLiteDatabase db, IReaderDao dao, Map<String, String> whereMap) {
        StringBuffer whereArgs  = new StringBuffer();
        StringBuffer whereClause  = new StringBuffer();
        for (Map.Entry<String, String> entry : whereMap.entrySet()) {
            if (whereClause.length() > 0) {
                whereClause.append(" and ");
                whereArgs.append(";");
            }
            whereClause.append(String.format("%s=?", entry.getKey()));
            whereArgs.append(entry.getValue());
        }
        ContentValues values = toContentValues(dao.getAttributeMap());
        return dbUpdate(db, dao.getName(), values, whereClause.toString(), whereArgs.toString().split(";"));
    }

    /**
     * Deletes rows matching all attributes of whereDao, joined with and.
     */
    public void dbDelete(IReaderDao whereDao) {
        SQLiteDatabase db = this.getWritableDatabase();
        StringBuffer whereArgs  = new StringBuffer();
        StringBuffer whereClause  = new StringBuffer();
        for (Map.Entry<String, String> entry : whereDao.getAttributeMap().entrySet()) {
            if (whereClause.length() > 0) {
                whereClause.append(" and ");
                whereArgs.append(";");
            }
            whereClause.append(String.format("%s=?", entry.getKey()));
            whereArgs.append(entry.getValue());
        }
        db.delete(whereDao.getName(), whereClause.toString(), whereArgs.toString().split(";"));
    }

    public long dbReplace(IReaderDao dao, Map<String, String> whereMap) {
        return dbReplace(this.getWritableDatabase(), dao, whereMap);
    }

    /**
     * Returns the update count when at least one row matched. Otherwise it pauses 100 ms and
     * inserts, returning the new row id or -1, so a count of 1 and row id 1 look the same to
     * callers.
     */
    public long dbReplace(SQLiteDatabase db, IReaderDao dao, Map<String, String> whereMap) {
        int row = dbUpdate(db, dao, whereMap);
        if (row > 0) {
            return row;
        } else {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupted pause is only printed, and the insert still happens.
                e.printStackTrace();
            }
            return dbAdd(db, dao);
        }
    }

    public void addOffline(Mr_Offline mr_offline) {
        dbAdd(mr_offline);
    }

    public void addTaskList(Mr_TaskList mr_taskList) {
        dbAdd(mr_taskList);
    }

    public void addFeed(Mr_Feed mr_feed) {
        dbAdd(mr_feed);
    }

    public void addWebPost(Mr_WebPost mr_webPost) {
        dbAdd(mr_webPost);
    }

    public void delWebPost(Mr_WebPost mr_post) {
        dbDelete(mr_post);
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor rawQuery(String query, String[] selectionArgs) {
        if (this.getReadableDatabase() != null) {
            return this.getReadableDatabase().rawQuery(query, selectionArgs);
        }
        return null;
    }
}
