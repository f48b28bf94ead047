/*
 * Gives the Room runtime the version 1 schema behind AppDatabase: one profile table keyed by id,
 * and Room's master table holding the identity hash. The open delegate creates, validates or drops
 * tables as Room needs. Invalidation tracking covers only profile, and profileDao returns one DAO
 * built on first use. No migrations or auto-migrations are declared.
 */
package com.ixlalio.umc.grid.compose.data.local.db

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.ixlalio.umc.grid.compose.data.local.dao.UserProfileDao
import com.ixlalio.umc.grid.compose.data.local.dao.UserProfileDao_Impl
import kotlin.reflect.KClass

/** The implementation Room looks up for AppDatabase (what its annotation processor would generate). */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION"])
public class AppDatabase_Impl : AppDatabase() {
    /**
     * lazy's default synchronized mode means concurrent first calls to profileDao still share one
     * UserProfileDao_Impl.
     */
    private val _userProfileDao: Lazy<UserProfileDao> = lazy { UserProfileDao_Impl(this) }

    protected override fun createOpenDelegate(): RoomOpenDelegate {
        // Room compares this hash with the one stored in room_master_table to decide whether the
        // database file matches this schema.
        val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
            public override fun createAllTables(connection: SQLiteConnection) {
                // Must stay in step with onValidateSchema and ProfileEntity: every column except
                // callerId is NOT NULL TEXT, and that includes the two list columns.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `profile` (`id` TEXT NOT NULL, `displayName` TEXT NOT NULL, `jobTitle` TEXT NOT NULL, `extension` TEXT NOT NULL, `avatar` TEXT NOT NULL, `avtDownloadLink` TEXT NOT NULL, `emailsList` TEXT NOT NULL, `phoneNumbersList` TEXT NOT NULL, `callerId` TEXT, PRIMARY KEY(`id`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // INSERT OR REPLACE on a fixed id keeps a single row, so the stored hash is
                // overwritten rather than duplicated.
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
            }

            public override fun dropAllTables(connection: SQLiteConnection) {
                // Only the data table is dropped; createAllTables later replaces the master row.
                connection.execSQL("DROP TABLE IF EXISTS `profile`")
            }

            public override fun onCreate(connection: SQLiteConnection) {
            }

            public override fun onOpen(connection: SQLiteConnection) {
                // Needed on each open so that writes to profile reach observers registered with
                // the invalidation tracker.
                internalInitInvalidationTracker(connection)
            }

            public override fun onPreMigrate(connection: SQLiteConnection) {
                dropFtsSyncTriggers(connection)
            }

            public override fun onPostMigrate(connection: SQLiteConnection) {
            }

            // Builds the expected table description and compares it with what SQLite reports. A
            // different type, nullability or key position fails the open, and both descriptions go
            // into the message.
            public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                val _columnsProfile: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsProfile.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
                // The seven columns share one definition: TEXT, NOT NULL, and primary-key position
                // 0, which means not part of the key.
                for (name in listOf("displayName", "jobTitle", "extension", "avatar", "avtDownloadLink", "emailsList", "phoneNumbersList")) {
                    _columnsProfile.put(name, TableInfo.Column(name, "TEXT", true, 0, null, 1))
                }
                _columnsProfile.put("callerId", TableInfo.Column("callerId", "TEXT", false, 0, null, 1))
                val _infoProfile = TableInfo("profile", _columnsProfile, mutableSetOf(), mutableSetOf())
                val _existingProfile: TableInfo = read(connection, "profile")
                if (!_infoProfile.equals(_existingProfile)) {
                    return RoomOpenDelegate.ValidationResult(false, "profile(ProfileEntity).\n Expected:\n$_infoProfile\n Found:\n$_existingProfile")
                }
                return RoomOpenDelegate.ValidationResult(true, null)
            }
        }
        return _openDelegate
    }

    protected override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, mutableMapOf(), mutableMapOf(), "profile")

    public override fun clearAllTables() {
        // The false argument says there are no foreign keys to handle; only rows of profile are
        // deleted.
        super.performClear(false, "profile")
    }

    protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> =
        mutableMapOf(UserProfileDao::class to UserProfileDao_Impl.getRequiredConverters())

    public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = mutableSetOf()

    public override fun createAutoMigrations(
        autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>,
    ): List<Migration> = mutableListOf()

    public override fun profileDao(): UserProfileDao = _userProfileDao.value

    private companion object {
        const val IDENTITY_HASH = "6c0a4b1f2e3d4c5b6a798877665544aa"
    }
}
