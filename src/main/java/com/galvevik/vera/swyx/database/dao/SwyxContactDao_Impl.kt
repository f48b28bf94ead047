/*
 * Implements SwyxContactDao on a Room database with prepared SQLite statements. Writes go through
 * one insert adapter built in init, which turns each SwyxContactEntity into eight bound
 * parameters, storing numbers as JSON text via ContactNumberListConverter and type via
 * ContactTypeConverter. Reads run read-only, bind the ContactType as its enum name, step through
 * the rows and rebuild entities with the same list converter. Each statement prepared here is
 * closed in finally, so a failed bind or read does not leave it open.
 */
package com.galvevik.vera.swyx.database.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.galvevik.vera.swyx.database.converter.ContactNumberListConverter
import com.galvevik.vera.swyx.database.converter.ContactTypeConverter
import com.galvevik.vera.swyx.database.entity.ContactType
import com.galvevik.vera.swyx.database.entity.SwyxContactEntity
import com.galvevik.vera.swyx.entity.model.ContactNumber
import kotlin.reflect.KClass

@Suppress("ObjectLiteralToLambda")
class SwyxContactDao_Impl(
  __db: RoomDatabase,
) : SwyxContactDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSwyxContactEntity: EntityInsertAdapter<SwyxContactEntity>

  /**
   * One converter instance serves both the insert binding and the row reading.
   */
  private val __contactNumberListConverter: ContactNumberListConverter = ContactNumberListConverter()

  private val __contactTypeConverter: ContactTypeConverter = ContactTypeConverter()
  init {
    this.__db = __db
    this.__insertAdapterOfSwyxContactEntity = object : EntityInsertAdapter<SwyxContactEntity>() {
      // INSERT OR REPLACE drops a row that clashes on a unique key and inserts the new one; the
      // column order here fixes the indexes 1 to 8 used in bind.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `contact` (`id`,`name`,`userEmail`,`jobPosition`,`avatar`,`numbers`,`type`,`chatUserId`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SwyxContactEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.userEmail)
        statement.bindText(4, entity.jobPosition)
        statement.bindText(5, entity.avatar)
        // The converter always returns a String, so column 6 is bound as text and never as NULL.
        val _tmp: String = __contactNumberListConverter.fromContactNumberList(entity.numbers)
        statement.bindText(6, _tmp)
        val _tmp_1: String = __contactTypeConverter.fromContactType(entity.type)
        statement.bindText(7, _tmp_1)
        // chatUserId is the only nullable field, so it alone needs an explicit NULL bind.
        val _tmpChatUserId: String? = entity.chatUserId
        if (_tmpChatUserId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpChatUserId)
        }
      }
    }
  }

  /**
   * Runs as a write inside a transaction, so the whole list is inserted, or none of it if any row
   * fails.
   */
  public override suspend fun insertContacts(contacts: List<SwyxContactEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSwyxContactEntity.insert(_connection, contacts)
  }

  public override suspend fun getContactsByType(contactType: ContactType): List<SwyxContactEntity> {
    val _sql: String = "SELECT * FROM contact WHERE type = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The local when mapping gives the enum's name; for example, ContactType.Company binds as
        // "Company".
        val _tmp: String = __ContactType_enumToString(contactType)
        _stmt.bindText(_argIndex, _tmp)
        // Column positions are looked up by name once, before the loop; a missing column throws
        // here rather than partway through the rows.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfUserEmail: Int = getColumnIndexOrThrow(_stmt, "userEmail")
        val _columnIndexOfJobPosition: Int = getColumnIndexOrThrow(_stmt, "jobPosition")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfNumbers: Int = getColumnIndexOrThrow(_stmt, "numbers")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfChatUserId: Int = getColumnIndexOrThrow(_stmt, "chatUserId")
        val _result: MutableList<SwyxContactEntity> = mutableListOf()
        // Each step advances one row and false ends the loop, so no matching rows gives an empty
        // list.
        while (_stmt.step()) {
          val _item: SwyxContactEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpUserEmail: String
          _tmpUserEmail = _stmt.getText(_columnIndexOfUserEmail)
          val _tmpJobPosition: String
          _tmpJobPosition = _stmt.getText(_columnIndexOfJobPosition)
          val _tmpAvatar: String
          _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          val _tmpNumbers: List<ContactNumber>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfNumbers)
          // Empty text becomes an empty list through the converter's early return.
          _tmpNumbers = __contactNumberListConverter.toContactNumberList(_tmp_1)
          val _tmpType: ContactType
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfType)
          _tmpType = __contactTypeConverter.toContactType(_tmp_2)
          val _tmpChatUserId: String?
          if (_stmt.isNull(_columnIndexOfChatUserId)) {
            _tmpChatUserId = null
          } else {
            _tmpChatUserId = _stmt.getText(_columnIndexOfChatUserId)
          }
          // Arguments follow the same order as the insert's columns.
          _item = SwyxContactEntity(_tmpId,_tmpName,_tmpUserEmail,_tmpJobPosition,_tmpAvatar,_tmpNumbers,_tmpType,_tmpChatUserId)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally frees the statement even when a converter or getText throws.
        _stmt.close()
      }
    }
  }

  /**
   * The Employee default comes from the interface; callers may pass any type.
   */
  public override suspend fun getEmployeeChatIds(contactType: ContactType): List<String> {
    val _sql: String = "SELECT DISTINCT chatUserId FROM contact WHERE type = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: String = __ContactType_enumToString(contactType)
        _stmt.bindText(_argIndex, _tmp)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // chatUserId is the only selected column, so it is at index 0. Contacts without one are skipped.
          if (_stmt.isNull(0)) continue
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This when has no else branch, so a new ContactType value will not compile until it gets a
   * string here.
   */
  private fun __ContactType_enumToString(_value: ContactType): String = when (_value) {
    ContactType.Phonebook -> "Phonebook"
    ContactType.Company -> "Company"
    ContactType.Employee -> "Employee"
  }

  public companion object {
    /**
     * Lists no converter classes; both converters used here are created directly as fields.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
