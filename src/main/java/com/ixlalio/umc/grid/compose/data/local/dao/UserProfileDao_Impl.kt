/*
 * Implements UserProfileDao against Room's SQLite statement API. An insert adapter, built once in
 * init, binds a profile's nine fields into an INSERT OR REPLACE. It turns the email and phone
 * lists into JSON through a shared converter. getProfile resolves column indexes by name, reads at
 * most one row and rebuilds the entity, parsing the JSON lists back. Both methods run through
 * performSuspending: the insert runs on a writable connection in a transaction, and the read runs
 * on a read-only one.
 */
package com.ixlalio.umc.grid.compose.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.ixlalio.umc.grid.compose.data.local.converter.HashMapListConverter
import com.ixlalio.umc.grid.compose.data.local.entity.ProfileEntity

import kotlin.reflect.KClass

@Suppress("ClassName", "RemoveRedundantQualifierName", "UNCHECKED_CAST", "LocalVariableName")
public class UserProfileDao_Impl(
  __db: RoomDatabase,
) : UserProfileDao {
  private val __db: RoomDatabase

  /**
   * One converter instance serves both directions for every insert and read.
   */
  private val __hashMapListConverter: HashMapListConverter = HashMapListConverter()

  private val __insertAdapterOfProfileEntity: EntityInsertAdapter<ProfileEntity>

  init {
    this.__db = __db
    // Placeholder indexes in bind must follow the column order in this INSERT string; a mismatch
    // stores fields in the wrong columns without any error.
    this.__insertAdapterOfProfileEntity = object : EntityInsertAdapter<ProfileEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `profile` (`id`,`displayName`,`jobTitle`,`extension`,`avatar`,`avtDownloadLink`,`emailsList`,`phoneNumbersList`,`callerId`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ProfileEntity) {
        // Columns 1 to 6 are bound as text with no null branch, so these entity fields must be
        // non-null.
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.displayName)
        statement.bindText(3, entity.jobTitle)
        statement.bindText(4, entity.extension)
        statement.bindText(5, entity.avatar)
        statement.bindText(6, entity.avtDownloadLink)
        val _tmp: String? = __hashMapListConverter.fromHashMapList(entity.emailsList)
        // When the converter yields null, the column gets SQL NULL instead of text.
        if (_tmp == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmp)
        }
        val _tmp_1: String? = __hashMapListConverter.fromHashMapList(entity.phoneNumbersList)
        if (_tmp_1 == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmp_1)
        }
        // callerId is the only scalar field bound with a null branch, because it is the only
        // nullable one read back.
        val _tmpCallerId: String? = entity.callerId
        if (_tmpCallerId == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpCallerId)
        }
      }
    }
  }

  /**
   * Passing false, true requests a writable connection wrapped in a transaction.
   */
  public override suspend fun insertProfile(profile: ProfileEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfProfileEntity.insert(_connection, profile)
  }

  public override suspend fun getProfile(): ProfileEntity? {
    val _sql: String = "SELECT * FROM profile LIMIT 1"
    // Passing true, false requests a read-only connection without a transaction; the block's
    // return value becomes the method's result.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name, so a missing column throws here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfJobTitle: Int = getColumnIndexOrThrow(_stmt, "jobTitle")
        val _columnIndexOfExtension: Int = getColumnIndexOrThrow(_stmt, "extension")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfAvtDownloadLink: Int = getColumnIndexOrThrow(_stmt, "avtDownloadLink")
        val _columnIndexOfEmailsList: Int = getColumnIndexOrThrow(_stmt, "emailsList")
        val _columnIndexOfPhoneNumbersList: Int = getColumnIndexOrThrow(_stmt, "phoneNumbersList")
        val _columnIndexOfCallerId: Int = getColumnIndexOrThrow(_stmt, "callerId")
        // Only the first row is read; on an empty table step() returns false and the result stays
        // null.
        val _result: ProfileEntity?
        if (_stmt.step()) {
          val _tmpId: String = _stmt.getText(_columnIndexOfId)
          val _tmpDisplayName: String = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpJobTitle: String = _stmt.getText(_columnIndexOfJobTitle)
          val _tmpExtension: String = _stmt.getText(_columnIndexOfExtension)
          val _tmpAvatar: String = _stmt.getText(_columnIndexOfAvatar)
          val _tmpAvtDownloadLink: String = _stmt.getText(_columnIndexOfAvtDownloadLink)
          val _tmpEmailsList: List<HashMap<String, String>>
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfEmailsList)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfEmailsList)
          }
          // A NULL column passes null to Gson, which returns null, so a stored NULL or JSON null
          // list makes error() throw IllegalStateException rather than yield an empty list.
          val _tmp_1: List<HashMap<String, String>>? = __hashMapListConverter.toHashMapList(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'kotlin.collections.List<java.util.HashMap<kotlin.String, kotlin.String>>', but it was NULL.")
          } else {
            _tmpEmailsList = _tmp_1
          }
          val _tmpPhoneNumbersList: List<HashMap<String, String>>
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfPhoneNumbersList)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfPhoneNumbersList)
          }
          // The phone list follows the same rule as the email list: a NULL or JSON null value
          // throws.
          val _tmp_3: List<HashMap<String, String>>? = __hashMapListConverter.toHashMapList(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'kotlin.collections.List<java.util.HashMap<kotlin.String, kotlin.String>>', but it was NULL.")
          } else {
            _tmpPhoneNumbersList = _tmp_3
          }
          val _tmpCallerId: String?
          if (_stmt.isNull(_columnIndexOfCallerId)) {
            _tmpCallerId = null
          } else {
            _tmpCallerId = _stmt.getText(_columnIndexOfCallerId)
          }
          // Arguments are positional, so their order must match the ProfileEntity constructor.
          _result =
              ProfileEntity(_tmpId,_tmpDisplayName,_tmpJobTitle,_tmpExtension,_tmpAvatar,_tmpAvtDownloadLink,_tmpEmailsList,_tmpPhoneNumbersList,_tmpCallerId)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        // The statement is closed even when a column lookup or error() throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Reports no required converters; HashMapListConverter is created directly in this class.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
