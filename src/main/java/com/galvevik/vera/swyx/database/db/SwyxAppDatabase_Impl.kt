/*
 * Implements the SwyxAppDatabase schema on Room: it declares the profile and contact tables,
 * creates or drops them, and on open checks that the layout on disk matches. Room asks
 * createOpenDelegate for a delegate that creates the tables for a new file, clears triggers before
 * migrations and, on validation, compares each expected table with the live one, failing at the
 * first mismatch. The invalidation tracker watches both tables so observers hear of writes. Each
 * DAO is built once, lazily, bound to this database.
 */
package com.galvevik.vera.swyx.database.db

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.galvevik.vera.swyx.database.dao.SwyxContactDao
import com.galvevik.vera.swyx.database.dao.SwyxContactDao_Impl
import com.galvevik.vera.swyx.database.dao.SwyxUserProfileDao
import com.galvevik.vera.swyx.database.dao.SwyxUserProfileDao_Impl
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION"])
public class SwyxAppDatabase_Impl : SwyxAppDatabase() {
    /**
     * Built on the first profileDao call and reused afterwards; the default synchronized mode of
     * lazy makes concurrent first calls share one instance.
     */
    private val _swyxUserProfileDao: Lazy<SwyxUserProfileDao> = lazy {
        SwyxUserProfileDao_Impl(this)
    }

    private val _swyxContactDao: Lazy<SwyxContactDao> = lazy {
        SwyxContactDao_Impl(this)
    }

    protected override fun createOpenDelegate(): RoomOpenDelegate {
        // Schema version 9 plus the current and legacy identity hashes, which Room compares with
        // the stored hash to decide whether the file matches or needs migration.
        val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(9,
                "d9fe9bacca354eed41577db828c4313e", "209393a1b6cd23660aa11c4c76b28eab") {
            public override fun createAllTables(connection: SQLiteConnection) {
                // The profile table is keyed by a TEXT id, and every one of its columns is NOT
                // NULL.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `profile` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `userEmail` TEXT NOT NULL, `customPresenceState` TEXT NOT NULL, `avatar` TEXT NOT NULL, `numbers` TEXT NOT NULL, PRIMARY KEY(`id`))")
                // The contact table is keyed by an INTEGER id; chatUserId is its only nullable
                // column, matching the nullable field on SwyxContactEntity.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `contact` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `userEmail` TEXT NOT NULL, `jobPosition` TEXT NOT NULL, `avatar` TEXT NOT NULL, `numbers` TEXT NOT NULL, `type` TEXT NOT NULL, `chatUserId` TEXT, PRIMARY KEY(`id`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // Records the same identity hash passed to the delegate so a later open can
                // recognise this schema; INSERT OR REPLACE keeps a single row.
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd9fe9bacca354eed41577db828c4313e')")
            }

            // Drops only the two entity tables and leaves room_master_table in place.
            public override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `profile`")
                connection.execSQL("DROP TABLE IF EXISTS `contact`")
            }

            public override fun onCreate(connection: SQLiteConnection) {
            }

            public override fun onOpen(connection: SQLiteConnection) {
                // Runs on every open so that writes to the tables named in
                // createInvalidationTracker are tracked on this connection.
                internalInitInvalidationTracker(connection)
            }

            public override fun onPreMigrate(connection: SQLiteConnection) {
                // Removes FTS sync triggers before migrations run; neither table here is an FTS
                // table.
                dropFtsSyncTriggers(connection)
            }

            public override fun onPostMigrate(connection: SQLiteConnection) {
            }

            public override fun onValidateSchema(connection: SQLiteConnection):
                    RoomOpenDelegate.ValidationResult {
                val _columnsProfile: MutableMap<String, TableInfo.Column> = mutableMapOf()
                // Each Column gives the name, SQL type, NOT NULL flag, primary-key position (1 for
                // the first key column, 0 for none) and default value, so id is the sole key.
                _columnsProfile.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
                _columnsProfile.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
                _columnsProfile.put("userEmail", TableInfo.Column("userEmail", "TEXT", true, 0, null,
                        1))
                _columnsProfile.put("customPresenceState",
                        TableInfo.Column("customPresenceState", "TEXT", true, 0, null, 1))
                _columnsProfile.put("avatar", TableInfo.Column("avatar", "TEXT", true, 0, null, 1))
                _columnsProfile.put("numbers", TableInfo.Column("numbers", "TEXT", true, 0, null, 1))
                val _foreignKeysProfile: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesProfile: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoProfile: TableInfo = TableInfo("profile", _columnsProfile,
                        _foreignKeysProfile, _indicesProfile)
                // read loads the live table's columns, foreign keys and indices, and equals then
                // fails on any column that differs in name, type affinity, nullability or key
                // position.
                val _existingProfile: TableInfo = read(connection, "profile")
                if (!_infoProfile.equals(_existingProfile)) {
                    // Returning here means contact is not checked at all when profile already
                    // fails; the message shows both layouts side by side.
                    return RoomOpenDelegate.ValidationResult(false, """
                        |profile(com.galvevik.vera.swyx.database.entity.SwyxProfileEntity).
                        | Expected:
                        |${_infoProfile}
                        | Found:
                        |${_existingProfile}
                        """.trimMargin())
                }
                val _columnsContact: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsContact.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
                _columnsContact.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
                _columnsContact.put("userEmail", TableInfo.Column("userEmail", "TEXT", true, 0, null,
                        1))
                _columnsContact.put("jobPosition", TableInfo.Column("jobPosition", "TEXT", true, 0,
                        null, 1))
                _columnsContact.put("avatar", TableInfo.Column("avatar", "TEXT", true, 0, null, 1))
                _columnsContact.put("numbers", TableInfo.Column("numbers", "TEXT", true, 0, null, 1))
                _columnsContact.put("type", TableInfo.Column("type", "TEXT", true, 0, null, 1))
                // false lets chatUserId hold NULL, matching the contact CREATE statement.
                _columnsContact.put("chatUserId", TableInfo.Column("chatUserId", "TEXT", false, 0,
                        null, 1))
                val _foreignKeysContact: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesContact: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoContact: TableInfo = TableInfo("contact", _columnsContact,
                        _foreignKeysContact, _indicesContact)
                val _existingContact: TableInfo = read(connection, "contact")
                if (!_infoContact.equals(_existingContact)) {
                    return RoomOpenDelegate.ValidationResult(false, """
                        |contact(com.galvevik.vera.swyx.database.entity.SwyxContactEntity).
                        | Expected:
                        |${_infoContact}
                        | Found:
                        |${_existingContact}
                        """.trimMargin())
                }
                // Reached only when both tables match, so no error message is given.
                return RoomOpenDelegate.ValidationResult(true, null)
            }
        }
        return _openDelegate
    }

    protected override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
        val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
        // There are no shadow tables or views, so only direct writes to profile or contact notify
        // observers of that table.
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "profile", "contact")
    }

    public override fun clearAllTables() {
        // false declares that the tables have no foreign keys, consistent with the empty
        // foreign-key sets used in validation; rows are removed and the schema is kept.
        super.performClear(false, "profile", "contact")
    }

    /**
     * Maps each DAO interface to the converter classes its implementation needs, so Room can check
     * they are supplied when the database is built.
     */
    protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
        _typeConvertersMap.put(SwyxUserProfileDao::class,
                SwyxUserProfileDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(SwyxContactDao::class, SwyxContactDao_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    /**
     * Declares no auto-migrations, so a version change without a manual migration falls to the
     * destructive fallback set in getInstance.
     */
    public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
        return _autoMigrationSpecsSet
    }

    public override
            fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
            List<Migration> {
        val _autoMigrations: MutableList<Migration> = mutableListOf()
        return _autoMigrations
    }

    /**
     * Every call returns the same lazily built DAO.
     */
    public override fun profileDao(): SwyxUserProfileDao = _swyxUserProfileDao.value

    public override fun contactDao(): SwyxContactDao = _swyxContactDao.value
}
