/*
 * Provides two interchangeable Room-backed stores for grid entities: one holds its data in memory
 * and the other in an on-disk database file. Both share the same create and destroy lifecycle,
 * CRUD calls, size query and readiness check. A caller must run onContextCreate on a constant
 * before its data calls: it builds the database, its DAO and a DaoCrud wrapper, and
 * onContextDestroy closes and clears all three. Every data call wraps its work in a
 * DatabaseOperation that sits in that constant's queue while it runs, then hands off to DaoCrud,
 * which serializes Persistable objects into GridEntityDTO rows and calls the DAO. FILESYSTEM also
 * checks readiness first and turns failures into logged zero or empty results, while MEMORY lets
 * exceptions reach the caller.
 */
package com.galvevik.vera.grid.database;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.room.Room;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.galvevik.vera.grid.ContextLifecycle;
import com.galvevik.vera.grid.utils.LogNonFatalsHelper;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Each constant holds its own database, DAO, DaoCrud and operation queue, so the two stores share
 * no state with each other; only the nested DaoCrud class is common code.
 */
public enum DataManager implements ContextLifecycle, Crud, DatabaseSize, DatabaseStates {

    MEMORY {
        // Holds each DatabaseOperation only while its execute call is running; DatabaseOperation
        // itself adds and removes entries.
        private final ConcurrentLinkedQueue<DatabaseOperation<?>> operations = new ConcurrentLinkedQueue<>();
        private final String tag = "DataManager:MEMORY";
        // These three fields are set together by onContextCreate and cleared together by
        // onContextDestroy, so they are null before the first create and after each destroy.
        private transient DaoCrud daoCrud;
        private GridDatabase database;
        private GridEntityDAO dao;

        @Override
        public synchronized void onContextCreate(final Context context) {
            // Repeat calls while a database exists do nothing, so the rows already in memory
            // survive a second create; they are lost once onContextDestroy closes the in-memory
            // database.
            if (database == null) {
                // The application context is used, so the database holds no reference to the
                // context that was passed in. fallbackToDestructiveMigration lets Room drop and
                // rebuild the tables when the schema version changes and no migration exists.
                database = Room.inMemoryDatabaseBuilder(context.getApplicationContext(), GridDatabase.class)
                        .fallbackToDestructiveMigration()
                        .build();
                dao = database.gridEntityDAO();
                daoCrud = new DaoCrud(dao);
                Log.i(tag, "Grid memory database is initialized.");
            }
        }

        @Override
        public synchronized void onContextDestroy() {
            // Nulling all three fields lets a later onContextCreate build a fresh, empty database.
            // Until then, data calls on MEMORY reach a null daoCrud and throw a
            // NullPointerException.
            if (database != null) {
                database.close();
                database = null;
                dao = null;
                daoCrud = null;
                Log.i(tag, "Grid memory database is un initialized.");
            }
        }

        @Override
        public int insert(final Persistable<?>... instances) {
            // There is no readiness check or catch here. If onContextCreate has not run, daoCrud
            // is null and the call throws, and DAO exceptions that DaoCrud does not catch reach
            // the caller. The same holds for every data method of MEMORY below.
            final DatabaseOperation<Integer> operation = new DatabaseOperation<Integer>(operations) {
                @Override
                protected Integer operation() {
                    return daoCrud.insert(instances);
                }
            };
            return operation.execute();
        }

        @Override
        public int update(final Persistable<?>... instances) {
            final DatabaseOperation<Integer> operation = new DatabaseOperation<Integer>(operations) {
                @Override
                protected Integer operation() {
                    return daoCrud.update(instances);
                }
            };
            return operation.execute();
        }

        @Override
        public int delete(final Persistable<?>... instances) {
            final DatabaseOperation<Integer> operation = new DatabaseOperation<Integer>(operations) {
                @Override
                protected Integer operation() {
                    return daoCrud.delete(instances);
                }
            };
            return operation.execute();
        }

        @Override
        public int insert(final Collection<? extends Persistable<?>> instances) {
            final DatabaseOperation<Integer> operation = new DatabaseOperation<Integer>(operations) {
                @Override
                protected Integer operation() {
                    return daoCrud.insert(instances);
                }
            };
            return operation.execute();
        }

        @Override
        public int update(final Collection<? extends Persistable<?>> instances) {
            final DatabaseOperation<Integer> operation = new DatabaseOperation<Integer>(operations) {
                @Override
                protected Integer operation() {
                    return daoCrud.update(instances);
                }
            };
            return operation.execute();
        }

        @Override
        public int delete(final Collection<? extends Persistable<?>> instances) {
            final DatabaseOperation<Integer> operation = new DatabaseOperation<Integer>(operations) {
                @Override
                protected Integer operation() {
                    return daoCrud.delete(instances);
                }
            };
            return operation.execute();
        }

        @Override
        public int delete(final String uuid) {
            final DatabaseOperation<Integer> operation = new DatabaseOperation<Integer>(operations) {
                @Override
                protected Integer operation() {
                    return daoCrud.delete(uuid);
                }
            };
            return operation.execute();
        }

        @Override
        public int nuke(final String criteria) {
            final DatabaseOperation<Integer> operation = new DatabaseOperation<Integer>(operations) {
                @Override
                protected Integer operation() {
                    return daoCrud.nuke(criteria);
                }
            };
            return operation.execute();
        }

        @Override
        public Collection<GridEntityDTO> select(final String criteria) {
            final DatabaseOperation<Collection<GridEntityDTO>> operation = new DatabaseOperation<Collection<GridEntityDTO>>(operations) {
                @Override
                protected Collection<GridEntityDTO> operation() {
                    return daoCrud.select(criteria);
                }
            };
            return operation.execute();
        }

        @Override
        public Collection<GridEntityDTO> query(final SimpleSQLiteQuery query) {
            final DatabaseOperation<Collection<GridEntityDTO>> operation = new DatabaseOperation<Collection<GridEntityDTO>>(operations) {
                @Override
                protected Collection<GridEntityDTO> operation() {
                    return daoCrud.query(query);
                }
            };
            return operation.execute();
        }

        @Override
        public synchronized long getSize() {
            long size = 0L;
            if (database != null) {
                SupportSQLiteDatabase sqLiteDatabase = database.getOpenHelper().getReadableDatabase();
                if (sqLiteDatabase != null) {
                    Cursor c = sqLiteDatabase.query("pragma page_count");
                    if (c != null) {
                        // The size == 0 test stops at the first row that gives a non-zero size;
                        // for example, 12 pages of 4096 bytes give 49152 and end the loop. A page
                        // count of 0 keeps reading until the cursor has no more rows.
                        while (size == 0L && c.moveToNext()) {
                            int pageCount = c.getInt(c.getColumnIndex("page_count"));
                            size = (long) pageCount * sqLiteDatabase.getPageSize();
                        }
                        // The cursor is closed only after the loop has finished reading it.
                        c.close();
                    } else {
                        Log.e("DataManager", "Couldn't get page count.");
                    }
                } else {
                    Log.e("DataManager", "SQLite database not available.");
                }
            } else {
                Log.e("DataManager", "No database available.");
            }
            return size;
        }

        @Override
        public boolean isReady() {
            // Only checks that the field is set; unlike FILESYSTEM, it does not ask whether the
            // SQLite handle is open.
            return database != null;
        }

    },
    FILESYSTEM {
        final String dbError = "Database uninitialized or closed, aborting the operation.";
        private final ConcurrentLinkedQueue<DatabaseOperation<?>> operations = new ConcurrentLinkedQueue<>();
        private final String tag = "DataManager:FILESYSTEM";
        // These fields follow the same lifecycle as in MEMORY, but the rows live in a file and
        // outlive them.
        private transient DaoCrud daoCrud;
        private GridDatabase database;
        private GridEntityDAO dao;

        @Override
        public synchronized void onContextCreate(final Context context) {
            // isDBMissingOrClosed returns true only when a build is needed, so an open database is kept as
            // it is.
            if (isDBMissingOrClosed()) {
                // Creates or opens the file-backed database named grid_filesystem_db, passing the
                // context as given rather than its application context. With
                // fallbackToDestructiveMigration, a schema version change with no migration drops
                // the stored tables along with their rows.
                database = Room.databaseBuilder(context, GridDatabase.class, "grid_filesystem_db")
                        .fallbackToDestructiveMigration()
                        .build();
                dao = database.gridEntityDAO();
                daoCrud = new DaoCrud(dao);
                Log.i(tag, "Grid filesystem database is initialized.");
            }
        }

        @Override
        public synchronized void onContextDestroy() {
            // This only closes the connection: the database file stays on disk, so the next
            // onContextCreate reopens the same rows.
            if (database != null) {
                database.close();
                database = null;
                dao = null;
                daoCrud = null;
                Log.i(tag, "Grid filesystem database is un initialized.");
            }
        }

        @Override
        public int insert(final Persistable<?>... instances) {
            // The check runs before any operation is built, so a missing or closed database logs
            // and returns 0 without touching DaoCrud.
            if (!isReady()) {
                logDbNotReady(tag, "insert", Arrays.toString(instances));
                return 0;
            }
            try {
                final DatabaseOperation<Integer> operation = new DatabaseOperation<Integer>(operations) {
                    @Override
                    protected Integer operation() {
                        // Checked again because onContextDestroy, which is synchronized while this
                        // method is not, can null daoCrud from another thread between the isReady
                        // check and this point.
                        if (daoCrud != null) {
                            return daoCrud.insert(instances);
                        }
                        return 0;
                    }
                };
                return operation.execute();
            } catch (Exception e) {
                logDbException(tag, "insert", e, Arrays.toString(instances));
                return 0;
            }
        }

        @Override
        public int update(final Persistable<?>... instances) {
            if (!isReady()) {
                logDbNotReady(tag, "update", Arrays.toString(instances));
                return 0;
            }
            try {
                final DatabaseOperation<Integer> operation = new DatabaseOperation<Integer>(operations) {
                    @Override
                    protected Integer operation() {
                        if (daoCrud != null) {
                            return daoCrud.update(instances);
                        }
                        return 0;
                    }
                };
                return operation.execute();
            } catch (Exception e) {
                logDbException(tag, "update", e, Arrays.toString(instances));
                return 0;
            }
        }

        @Override
        public int delete(final Persistable<?>... instances) {
            if (!isReady()) {
                logDbNotReady(tag, "delete", Arrays.toString(instances));
                return 0;
            }
            try {
                final DatabaseOperation<Integer> operation = new DatabaseOperation<Integer>(operations) {
                    @Override
                    protected Integer operation() {
                        if (daoCrud != null) {
                            return daoCrud.delete(instances);
                        }
                        return 0;
                    }
                };
                return operation.execute();
            } catch (Exception e) {
                logDbException(tag, "delete", e, Arrays.toString(instances));
                return 0;
            }
        }

        @Override
        public int insert(final Collection<? extends Persistable<?>> instances) {
            if (!isReady()) {
                logDbNotReady(tag, "insert", Arrays.toString(instances.toArray()));
                return 0;
            }
            try {
                final DatabaseOperation<Integer> operation = new DatabaseOperation<Integer>(operations) {
                    @Override
                    protected Integer operation() {
                        if (daoCrud != null) {
                            return daoCrud.insert(instances);
                        }
                        return 0;
                    }
                };
                return operation.execute();
            } catch (Exception e) {
                logDbException(tag, "insert", e, Arrays.toString(instances.toArray()));
                return 0;
            }
        }

        @Override
        public int update(final Collection<? extends Persistable<?>> instances) {
            if (!isReady()) {
                logDbNotReady(tag, "update", Arrays.toString(instances.toArray()));
                return 0;
            }
            try {
                final DatabaseOperation<Integer> operation = new DatabaseOperation<Integer>(operations) {
                    @Override
                    protected Integer operation() {
                        if (daoCrud != null) {
                            return daoCrud.update(instances);
                        }
                        // Only this variant reports a null daoCrud as a non-fatal through
                        // LogNonFatalsHelper; the other data methods return 0 or an empty list
                        // silently.
                        LogNonFatalsHelper.log(DataManager.class, "update",
                                new IllegalStateException(tag + ": Couldn't update db daoCrud is null"));
                        return 0;
                    }
                };
                return operation.execute();
            } catch (Exception e) {
                logDbException(tag, "update", e, Arrays.toString(instances.toArray()));
                return 0;
            }
        }

        @Override
        public int delete(final Collection<? extends Persistable<?>> instances) {
            if (!isReady()) {
                logDbNotReady(tag, "delete", Arrays.toString(instances.toArray()));
                return 0;
            }
            try {
                final DatabaseOperation<Integer> operation = new DatabaseOperation<Integer>(operations) {
                    @Override
                    protected Integer operation() {
                        if (daoCrud != null) {
                            return daoCrud.delete(instances);
                        }
                        return 0;
                    }
                };
                return operation.execute();
            } catch (Exception e) {
                logDbException(tag, "delete", e, Arrays.toString(instances.toArray()));
                return 0;
            }
        }

        @Override
        public int delete(final String uuid) {
            if (!isReady()) {
                logDbNotReady(tag, "delete", uuid);
                return 0;
            }
            try {
                final DatabaseOperation<Integer> operation = new DatabaseOperation<Integer>(operations) {
                    @Override
                    protected Integer operation() {
                        if (daoCrud != null) {
                            return daoCrud.delete(uuid);
                        }
                        return 0;
                    }
                };
                return operation.execute();
            } catch (Exception e) {
                logDbException(tag, "delete", e, uuid);
                return 0;
            }
        }

        @Override
        public int nuke(final String criteria) {
            if (!isReady()) {
                logDbNotReady(tag, "nuke", criteria);
                return 0;
            }
            try {
                final DatabaseOperation<Integer> operation = new DatabaseOperation<Integer>(operations) {
                    @Override
                    protected Integer operation() {
                        if (daoCrud != null) {
                            return daoCrud.nuke(criteria);
                        }
                        return 0;
                    }
                };
                return operation.execute();
            } catch (Exception e) {
                logDbException(tag, "nuke", e, criteria);
                return 0;
            }
        }

        @Override
        public Collection<GridEntityDTO> select(final String criteria) throws IllegalStateException {
            if (!isReady()) {
                logDbNotReady(tag, "select", criteria);
                // Read methods return a new empty LinkedList rather than null on each failure path
                // (not ready, null daoCrud, exception), so callers can iterate the result
                // directly.
                return new LinkedList<>();
            }
            try {
                final DatabaseOperation<Collection<GridEntityDTO>> operation = new DatabaseOperation<Collection<GridEntityDTO>>(operations) {
                    @Override
                    protected Collection<GridEntityDTO> operation() {
                        if (daoCrud != null) {
                            return daoCrud.select(criteria);
                        }
                        return new LinkedList<>();
                    }
                };
                return operation.execute();
            } catch (Exception e) {
                logDbException(tag, "select", e, criteria);
                return new LinkedList<>();
            }
        }

        @Override
        public Collection<GridEntityDTO> query(final SimpleSQLiteQuery query) {
            if (!isReady()) {
                logDbNotReady(tag, "query", query);
                return new LinkedList<>();
            }
            try {
                final DatabaseOperation<Collection<GridEntityDTO>> operation = new DatabaseOperation<Collection<GridEntityDTO>>(operations) {
                    @Override
                    protected Collection<GridEntityDTO> operation() {
                        if (daoCrud != null) {
                            return daoCrud.query(query);
                        }
                        return new LinkedList<>();
                    }
                };
                return operation.execute();
            } catch (Exception e) {
                logDbException(tag, "query", e, query);
                return new LinkedList<>();
            }
        }

        // True when there is no database yet or the existing one is closed, i.e. it must be (re)built.
        private boolean isDBMissingOrClosed() {
            // A database is rebuilt only when it is absent or its handle reports closed.
            if (database != null) {
                final SupportSQLiteDatabase sqLiteDatabase = database.getOpenHelper().getReadableDatabase();
                if (sqLiteDatabase != null) {
                    return !sqLiteDatabase.isOpen();
                }
                // A null handle counts as present, so onContextCreate keeps the current database
                // instead of building a new one.
                return false;
            } else {
                return true;
            }
        }

        @Override
        public synchronized long getSize() {
            long size = 0;
            if (database != null) {
                SupportSQLiteDatabase sqLiteDatabase = database.getOpenHelper().getReadableDatabase();
                if (sqLiteDatabase != null) {
                    // The size is the length in bytes of the file at the handle's path, and only
                    // that one file is counted. Returns 0 and logs if the database, the handle,
                    // the path or the file is missing.
                    String path = sqLiteDatabase.getPath();
                    if (!TextUtils.isEmpty(path)) {
                        File file = new File(path);
                        if (file.exists()) {
                            size = file.length();
                        } else {
                            Log.e("DataManager", "No database at path: " + path);
                        }
                    } else {
                        Log.e("DataManager", "SQLite database path not available.");
                    }
                } else {
                    Log.e("DataManager", "SQLite database not available.");
                }
            } else {
                Log.e("DataManager", "No database available.");
            }
            return size;
        }

        @Override
        public boolean isReady() {
            if (database == null) {
                return false;
            }
            try {
                // Getting the readable database can throw; any exception is logged and treated as
                // not ready, so callers get false rather than an exception.
                SupportSQLiteDatabase db = database.getOpenHelper().getReadableDatabase();
                return db != null && db.isOpen();
            } catch (Exception e) {
                Log.e(tag, "isReady exception: " + e.getMessage(), e);
                return false;
            }
        }

        private static void logDbNotReady(String tag, String op, Object data) {
            // The new Exception is never thrown: passing it to Log.e records the caller's stack
            // trace alongside the operation name, the data's string form and the thread name.
            Log.e(
                    tag,
                    "DB not ready during [" + op + "]. Data: " + data +
                            " | Thread: " + Thread.currentThread().getName(),
                    new Exception("DB is null or closed")
            );
        }

        // Same log layout as logDbNotReady, but it attaches the exception that was actually
        // caught.
        private static void logDbException(String tag, String op, Exception e, Object data) {
            Log.e(
                    tag,
                    "Exception during [" + op + "] on data: " + data +
                            " | Thread: " + Thread.currentThread().getName(),
                    e
            );
        }

    };


    /**
     * Shared by both constants, it turns Persistable objects into GridEntityDTO rows, forwards
     * each call to the DAO, and warns when a call runs on the main thread.
     */
    private static class DaoCrud implements Crud {
        private final String tag = "DataManager";
        private final GridEntityDAO dao;

        DaoCrud(GridEntityDAO crud) {
            dao = crud;
        }

        @Override
        public int insert(Persistable<?>... instances) {
            // The varargs forms wrap the array with Arrays.asList and reuse the collection forms,
            // so both paths convert, warn and count in the same way.
            return insert(Arrays.asList(instances));
        }

        @Override
        public int update(Persistable<?>... instances) {
            return update(Arrays.asList(instances));
        }

        @Override
        public int delete(Persistable<?>... instances) {
            return delete(Arrays.asList(instances));
        }

        @Override
        public int insert(Collection<? extends Persistable<?>> instances) {
            warnOnMainThread("INSERT");
            try {
                List<GridEntityDTO> dtos = getGridEntityDTOs(instances);
                // The result is the length of the list that dao.upsert returns. Any exception,
                // including one thrown by serialize, is logged and yields 0.
                return dao.upsert(dtos).size();
            } catch (Exception e) {
                Log.e(tag, e.getMessage(), e);
                return 0;
            }
        }

        @Override
        public int update(Collection<? extends Persistable<?>> instances) {
            warnOnMainThread("UPDATE");
            try {
                List<GridEntityDTO> dtos = getGridEntityDTOs(instances);
                // Unlike insert, only IllegalStateException is caught here. Other exceptions from
                // serialize or the DAO propagate: FILESYSTEM catches them, MEMORY passes them to
                // its caller.
                return dao.update(dtos);
            } catch (IllegalStateException e) {
                Log.e(tag, e.getMessage(), e);
                return 0;
            }
        }

        @Override
        public int delete(Collection<? extends Persistable<?>> instances) {
            warnOnMainThread("DELETE");
            // Each uuid is deleted with its own DAO call, and the counts are summed; for example,
            // returns of 1, 0 and 1 give 2, and an empty collection gives 0. Each inner call
            // repeats the main-thread check, so three items on the main thread log four warnings.
            int deleted = 0;
            for (Persistable<?> instance : instances) {
                deleted += delete(instance.getUuid());
            }
            return deleted;
        }

        @Override
        public int delete(String uuid) {
            warnOnMainThread("DELETE");
            return dao.delete(uuid);
        }

        @Override
        public int nuke(String criteria) {
            warnOnMainThread("NUKE");
            return dao.nuke(criteria);
        }

        @Override
        public Collection<GridEntityDTO> select(String criteria) {
            warnOnMainThread("SELECT");
            return dao.select(criteria);
        }

        @Override
        public Collection<GridEntityDTO> query(SimpleSQLiteQuery query) {
            warnOnMainThread("SELECT");
            return dao.query(query);
        }

        void warnOnMainThread(String operation) {
            // This only logs; the operation still runs on the calling thread either way.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                Log.w(tag, String.format("%s: !!! PERFORMED ON MAIN THREAD!", operation));
            }
        }

        private List<GridEntityDTO> getGridEntityDTOs(
                Collection<? extends Persistable<?>> instances
        ) throws IllegalStateException {
            // Serializes each item in iteration order into a new list. A serialize failure stops
            // the loop and propagates, and the calling method decides whether to catch it.
            List<GridEntityDTO> dtos = new LinkedList<>();
            for (final Persistable<?> persistable : instances) {
                dtos.add(persistable.serialize());
            }
            return dtos;
        }
    }
}
