/*
 * Wraps Database so that every operation runs through submit, either on a thread pool or, with no
 * executor set, on the calling thread. Each query or write becomes a Callable whose Future is
 * awaited with get. Any Throwable is passed to CrashHandler, and the method returns 0, 0L or an
 * empty list instead of throwing. The Runnable-based delete overloads neither wait nor return a
 * count. getInstance lazily creates one shared instance, using double-checked locking, and that
 * instance owns its Database helper.
 */
package com.dalteria.myreader.db;

import android.content.Context;

import com.dalteria.myreader.app.CrashHandler;
import com.dalteria.myreader.db.dao.IReaderDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;

public class DataBaseProxy {

    /**
     * volatile is needed for double-checked locking, so that another thread never sees a partly
     * constructed instance.
     */
    private volatile static DataBaseProxy instance;

    private Database database;
    /**
     * When null, submit runs the work on the caller's thread instead of a pool.
     */
    private ThreadPoolExecutor executor;

    public DataBaseProxy(Context context) {
            database = new Database(context);
    }


    /**
     * Only the Context from the first call is used; later calls return the same instance whatever
     * context they pass.
     */
    public static DataBaseProxy getInstance(Context context) {
        if (instance == null) {
            synchronized (DataBaseProxy.class) {
                if (instance == null) {
                    instance = new DataBaseProxy(context);
                }
            }
        }
        return instance;
    }

    public Long dbAdd(final IReaderDao dao) {
        try {
            final Future<Long> future = this.submit(new Callable<Long>() {
                @Override
                public Long call() throws Exception {
                    return database.dbAdd(dao);
                }
            });
            // get blocks until the insert finishes, so the caller receives the row id directly. If
            // submit failed and returned null, the call throws, and the catch below turns that
            // into 0L.
            return future.get();
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
        return 0L;
    }

    /**
     * Every attribute of whereDao becomes an equality condition.
     */
    public long dbUpdate(IReaderDao dao, IReaderDao whereDao) {
        return dbUpdate(dao, whereDao.getAttributeMap());
    }

    public int dbUpdate(final IReaderDao dao, final Map<String, String> whereDaoMap) {
        try {
            final Future<Integer> future = this.submit(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    return database.dbUpdate(dao, whereDaoMap);
                }
            });
            return future.get();
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
        return 0;
    }

    /**
     * The result is either an updated-row count or a new row id, as Database.dbReplace decides.
     */
    public long dbReplace(final IReaderDao addDao, final Map<String, String> whereMap) {
        try {
            final Future<Long> future = this.submit(new Callable<Long>() {
                @Override
                public Long call() throws Exception {
                    return database.dbReplace(addDao, whereMap);
                }
            });
            return future.get();
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
        return 0L;
    }

    public List<Map<String, String>> dbQuery(final String sql) {
        try {
            final Future<List<Map<String, String>>> future = this.submit(new Callable<List<Map<String, String>>>() {
                @Override
                public List<Map<String, String>> call() throws Exception {
                    return database.dbQuery(sql);
                }
            });
            return future.get();
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
        return new ArrayList<>();
    }

    public List<Map<String, String>> dbQuery(final String tableName, final StringBuffer where, final String[] whereArgs) {
        return dbQuery(tableName, where, whereArgs, null);
    }

    public List<Map<String, String>> dbQuery(final String tableName, final StringBuffer where, final String[] whereArgs, final String orderBy) {
        try {
            final Future<List<Map<String, String>>> future = this.submit(new Callable<List<Map<String, String>>>() {
                @Override
                public List<Map<String, String>> call() throws Exception {
                    return database.dbQuery(tableName, where, whereArgs, orderBy);
                }
            });
            return future.get();
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
        return new ArrayList<>();
    }

    /**
     * Returns without waiting: with an executor the delete may still be pending, and without one
     * it has already run.
     */
    public void dbDelete(final IReaderDao whereDao) {
        this.submit(new Runnable() {
            @Override
            public void run() {
                database.dbDelete(whereDao);
            }
        });
    }

    public void dbDelete(final String tableName, final String where, final String[] whereArgs) {
        this.submit(new Runnable() {
            @Override
            public void run() {
                database.dbDelete(tableName, where, whereArgs);
            }
        });
    }

    public int dbDelete(final String tableName, final Map<String, String> whereDaoMap) {
        try {
            final Future<Integer> future = this.submit(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    return database.dbDelete(tableName, whereDaoMap);
                }
            });
            return future.get();
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
        return 0;
    }

    /**
     * When run inline, an exception from the runnable is reported here. The result is null in that
     * case and also for any inline run.
     */
    private Future<?> submit(Runnable runnable) {
        try {
            if (executor != null) {
                return executor.submit(runnable);
            } else {
                runnable.run();
            }
        } catch (Exception e) {
            CrashHandler.getInstance().handleException(e);
        }
        return null;
    }

    /**
     * Public so that callers can push their own database work through the same path.
     */
    public <T> Future<T> submit(final Callable<T> task) {
        try {
            if (executor != null) {
                return executor.submit(task);
            } else {
                // 如果executor==null 表示不需要线程执行
                return new FutureTask<T>(task) {
                    // get calls the task directly on the caller's thread each time it is invoked,
                    // so the work is deferred until get and run() never executes it. Any Exception
                    // from the task is wrapped in ExecutionException, which is the same failure
                    // shape an executor-backed Future gives.
                    @Override
                    public T get() throws InterruptedException, ExecutionException {
                        try {
                            return task.call();
                        } catch (Exception e) {
                            throw new ExecutionException(e);
                        }
                    }
                };
            }
        } catch (Exception e) {
            CrashHandler.getInstance().handleException(e);
        }
        return null;
    }
}
