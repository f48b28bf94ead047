/*
 * Implements SwyxUserProfileDao on a Room database. Inserts use an adapter built in init that
 * binds six profile columns, writing numbers as Gson JSON through SwyxHashMapListConverter and
 * binding NULL when the converter returns null. getProfile reads the first row back with the same
 * converter. Each update prepares a statement, binds the new value and then the id, and steps
 * once. Reads run read-only and writes run in a transaction; each prepared statement is closed in
 * finally.
 */
package com.galvevik.vera.swyx.database.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.galvevik.vera.swyx.database.converter.SwyxHashMapListConverter
import com.galvevik.vera.swyx.database.entity.SwyxProfileEntity
import kotlin.reflect.KClass

@Suppress("ObjectLiteralToLambda")
class SwyxUserProfileDao_Impl(
  __db: RoomDatabase,
) : SwyxUserProfileDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSwyxProfileEntity: EntityInsertAdapter<SwyxProfileEntity>

  private val __swyxHashMapListConverter: SwyxHashMapListConverter = SwyxHashMapListConverter()
  init {
    this.__db = __db
    this.__insertAdapterOfSwyxProfileEntity = object : EntityInsertAdapter<SwyxProfileEntity>() {
      // INSERT OR REPLACE replaces a row that clashes on a unique key; the column order sets the
      // indexes 1 to 6 used in bind.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `profile` (`id`,`name`,`userEmail`,`customPresenceState`,`avatar`,`numbers`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SwyxProfileEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.userEmail)
        statement.bindText(4, entity.customPresenceState)
        statement.bindText(5, entity.avatar)
        // The converter's result is typed nullable, so column 6 gets an explicit NULL when it is
        // null.
        val _tmp: String? = __swyxHashMapListConverter.fromHashMapList(entity.numbers)
        if (_tmp == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmp)
        }
      }
    }
  }

  /**
   * The single profile is written in a transaction, so a failed bind leaves the table unchanged.
   */
  public override suspend fun insertProfile(profile: SwyxProfileEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSwyxProfileEntity.insert(_connection, profile)
  }

  public override suspend fun getProfile(): SwyxProfileEntity? {
    val _sql: String = "SELECT * FROM profile LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfUserEmail: Int = getColumnIndexOrThrow(_stmt, "userEmail")
        val _columnIndexOfCustomPresenceState: Int = getColumnIndexOrThrow(_stmt, "customPresenceState")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfNumbers: Int = getColumnIndexOrThrow(_stmt, "numbers")
        val _result: SwyxProfileEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpUserEmail: String
          _tmpUserEmail = _stmt.getText(_columnIndexOfUserEmail)
          val _tmpCustomPresenceState: String
          _tmpCustomPresenceState = _stmt.getText(_columnIndexOfCustomPresenceState)
          val _tmpAvatar: String
          _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          val _tmpNumbers: List<HashMap<String, String>>
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfNumbers)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfNumbers)
          }
          val _tmp_1: List<HashMap<String, String>>? = __swyxHashMapListConverter.toHashMapList(_tmp)
          // A null list, from NULL or empty stored text, ends the read with an
          // IllegalStateException instead of building a profile.
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'kotlin.collections.List<java.util.HashMap<kotlin.String, kotlin.String>>', but it was NULL.")
          } else {
            _tmpNumbers = _tmp_1
          }
          _result = SwyxProfileEntity(_tmpId,_tmpName,_tmpUserEmail,_tmpCustomPresenceState,_tmpAvatar,_tmpNumbers)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally also covers the error thrown above.
        _stmt.close()
      }
    }
  }

  /**
   * The status is bound to the first placeholder and the id to the second, matching their order in
   * the SQL.
   */
  public override suspend fun updateStatusMessage(id: String, status: String): Unit {
    val _sql: String = "UPDATE profile SET customPresenceState = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        // One step runs the update; an id with no matching row changes nothing and raises no
        // error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Follows the same pattern as updateStatusMessage, writing the avatar column instead.
   */
  public override suspend fun updateAvatar(id: String, avatar: String): Unit {
    val _sql: String = "UPDATE profile SET avatar = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, avatar)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Lists no converter classes; the hash map converter is created here as a field.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
