/*
 * Stores GridEntityDTO rows in the grid_entity_dto SQLite table through Room and reads them back.
 * Each row holds a uuid, an entity tag and twenty-one map-valued fields, which Converter turns
 * into text columns on write and back into maps on read. The constructor builds three reusable
 * adapters: delete by uuid, update by uuid, and an upsert that inserts and falls back to an
 * update. The entity-based write methods hand these adapters to DBUtil.performBlocking, while the
 * read paths either filter by entity tag or run a caller-supplied query. Every adapter binds
 * columns in the same fixed order, so the SQL text and the bind indexes must always change
 * together.
 */
package com.galvevik.vera.grid.database;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.EntityUpsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomRawQuery;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The class keeps no per-call state in its fields: each method either prepares and closes its own
 * statement or delegates to one of the adapters built in the constructor. Every public method
 * blocks the calling thread until its database work finishes.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class GridEntityDAO_Impl implements GridEntityDAO {
  // The database every method runs against; DBUtil.performBlocking obtains from it the connection
  // that each lambda below receives.
  private final RoomDatabase __db;

  // Deletes one row per entity, matched only by uuid; every other field of the passed entity is
  // ignored.
  private final EntityDeleteOrUpdateAdapter<GridEntityDTO> __deleteAdapterOfGridEntityDTO;

  // Rewrites all 23 columns of the row whose uuid matches the entity. An entity with no matching
  // row changes nothing and adds zero to the returned count; nothing is inserted.
  private final EntityDeleteOrUpdateAdapter<GridEntityDTO> __updateAdapterOfGridEntityDTO;

  // Inserts each entity, or updates the existing row instead when the insert fails on a uniqueness
  // conflict over the key.
  private final EntityUpsertAdapter<GridEntityDTO> __upsertAdapterOfGridEntityDTO;

  // Builds all three adapters once, so their SQL and binders are reused on every call. Building
  // them runs no SQL and touches no table.
  public GridEntityDAO_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__deleteAdapterOfGridEntityDTO = new EntityDeleteOrUpdateAdapter<GridEntityDTO>() {
      @Override
      protected String createQuery() {
        // A null uuid is bound as SQL NULL, and WHERE uuid = NULL is never true in SQL. Such an
        // entity therefore deletes nothing and contributes 0.
        return "DELETE FROM `grid_entity_dto` WHERE `uuid` = ?";
      }

      @Override
      protected void bind(final SQLiteStatement statement, final GridEntityDTO entity) {
        // Index 1 is the only placeholder in the DELETE statement above.
        if (entity.getUuid() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getUuid());
        }
      }
    };
    this.__updateAdapterOfGridEntityDTO = new EntityDeleteOrUpdateAdapter<GridEntityDTO>() {
      @Override
      protected String createQuery() {
        // Parameters 1 to 23 follow the SET column order, and parameter 24 is the WHERE key.
        // Reordering or adding a column here needs the same change to the bind indexes below. OR
        // ABORT makes a constraint violation end this statement with an error and undo its
        // changes.
        return "UPDATE OR ABORT `grid_entity_dto` SET `uuid` = ?,`entity` = ?,`longs` = ?,`bytes` = ?,`floats` = ?,`doubles` = ?,`strings` = ?,`integers` = ?,`booleans` = ?,`byteLists` = ?,`longLists` = ?,`floatLists` = ?,`doubleLists` = ?,`stringLists` = ?,`integerLists` = ?,`booleanLists` = ?,`byteMaps` = ?,`longMaps` = ?,`floatMaps` = ?,`doubleMaps` = ?,`stringMaps` = ?,`integerMaps` = ?,`booleanMaps` = ? WHERE `uuid` = ?";
      }

      @Override
      protected void bind(final SQLiteStatement statement, final GridEntityDTO entity) {
        // The uuid is bound both as the new value at index 1 and as the key at index 24. An update
        // can therefore never move a row to another key: entity uuid "a1" gives SET uuid = 'a1'
        // ... WHERE uuid = 'a1'.
        if (entity.getUuid() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getUuid());
        }
        // The entity tag is stored as plain text; it is the column that select and nuke filter on.
        if (entity.getEntity() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getEntity());
        }
        // Each map field is stored as the text Converter returns for it. A null result is bound as
        // SQL NULL rather than as text, so that column reads back through the isNull branch.
        final String _tmp = Converter.fromMapString(entity.getLongs());
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, _tmp);
        }
        final String _tmp_1 = Converter.fromMapString(entity.getBytes());
        if (_tmp_1 == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, _tmp_1);
        }
        final String _tmp_2 = Converter.fromMapString(entity.getFloats());
        if (_tmp_2 == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, _tmp_2);
        }
        final String _tmp_3 = Converter.fromMapString(entity.getDoubles());
        if (_tmp_3 == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, _tmp_3);
        }
        final String _tmp_4 = Converter.fromMapString(entity.getStrings());
        if (_tmp_4 == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, _tmp_4);
        }
        // Integers is the only one of the seven scalar-map fields that goes through
        // fromMapInteger. The read paths pair it with fromStringMapOfIntegers, while the other six
        // use the string pair.
        final String _tmp_5 = Converter.fromMapInteger(entity.getIntegers());
        if (_tmp_5 == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, _tmp_5);
        }
        // Booleans are held as Map<String, String> and share the string-map converter with longs,
        // bytes, floats, doubles and strings.
        final String _tmp_6 = Converter.fromMapString(entity.getBooleans());
        if (_tmp_6 == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, _tmp_6);
        }
        // The seven *Lists fields take indexes 10 to 16 and all go through fromMapStringList.
        final String _tmp_7 = Converter.fromMapStringList(entity.getByteLists());
        if (_tmp_7 == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, _tmp_7);
        }
        final String _tmp_8 = Converter.fromMapStringList(entity.getLongLists());
        if (_tmp_8 == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, _tmp_8);
        }
        final String _tmp_9 = Converter.fromMapStringList(entity.getFloatLists());
        if (_tmp_9 == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, _tmp_9);
        }
        final String _tmp_10 = Converter.fromMapStringList(entity.getDoubleLists());
        if (_tmp_10 == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, _tmp_10);
        }
        final String _tmp_11 = Converter.fromMapStringList(entity.getStringLists());
        if (_tmp_11 == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, _tmp_11);
        }
        final String _tmp_12 = Converter.fromMapStringList(entity.getIntegerLists());
        if (_tmp_12 == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, _tmp_12);
        }
        final String _tmp_13 = Converter.fromMapStringList(entity.getBooleanLists());
        if (_tmp_13 == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, _tmp_13);
        }
        // The seven *Maps fields take indexes 17 to 23, and each nested map is stored as one text
        // value through fromMapStringMap.
        final String _tmp_14 = Converter.fromMapStringMap(entity.getByteMaps());
        if (_tmp_14 == null) {
          statement.bindNull(17);
        } else {
          statement.bindText(17, _tmp_14);
        }
        final String _tmp_15 = Converter.fromMapStringMap(entity.getLongMaps());
        if (_tmp_15 == null) {
          statement.bindNull(18);
        } else {
          statement.bindText(18, _tmp_15);
        }
        final String _tmp_16 = Converter.fromMapStringMap(entity.getFloatMaps());
        if (_tmp_16 == null) {
          statement.bindNull(19);
        } else {
          statement.bindText(19, _tmp_16);
        }
        final String _tmp_17 = Converter.fromMapStringMap(entity.getDoubleMaps());
        if (_tmp_17 == null) {
          statement.bindNull(20);
        } else {
          statement.bindText(20, _tmp_17);
        }
        final String _tmp_18 = Converter.fromMapStringMap(entity.getStringMaps());
        if (_tmp_18 == null) {
          statement.bindNull(21);
        } else {
          statement.bindText(21, _tmp_18);
        }
        final String _tmp_19 = Converter.fromMapStringMap(entity.getIntegerMaps());
        if (_tmp_19 == null) {
          statement.bindNull(22);
        } else {
          statement.bindText(22, _tmp_19);
        }
        final String _tmp_20 = Converter.fromMapStringMap(entity.getBooleanMaps());
        if (_tmp_20 == null) {
          statement.bindNull(23);
        } else {
          statement.bindText(23, _tmp_20);
        }
        // The same uuid again, for the WHERE placeholder 24. Binding any other value here would
        // make the update rewrite a different row under this entity's key.
        if (entity.getUuid() == null) {
          statement.bindNull(24);
        } else {
          statement.bindText(24, entity.getUuid());
        }
      }
    };
    // The first adapter inserts. The second is the update that the upsert adapter runs for an
    // entity whose insert failed on a uniqueness conflict.
    this.__upsertAdapterOfGridEntityDTO = new EntityUpsertAdapter<GridEntityDTO>(new EntityInsertAdapter<GridEntityDTO>() {
      @Override
      protected String createQuery() {
        // Twenty-three columns and twenty-three placeholders, with no conflict clause. A duplicate
        // uuid therefore raises a constraint error, which is the signal that switches the upsert
        // to its update path.
        return "INSERT INTO `grid_entity_dto` (`uuid`,`entity`,`longs`,`bytes`,`floats`,`doubles`,`strings`,`integers`,`booleans`,`byteLists`,`longLists`,`floatLists`,`doubleLists`,`stringLists`,`integerLists`,`booleanLists`,`byteMaps`,`longMaps`,`floatMaps`,`doubleMaps`,`stringMaps`,`integerMaps`,`booleanMaps`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SQLiteStatement statement, final GridEntityDTO entity) {
        // Binding here uses the same indexes 1 to 23 as the update adapters, in the same order.
        // There is no index 24 because the INSERT has no WHERE clause.
        if (entity.getUuid() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getUuid());
        }
        if (entity.getEntity() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getEntity());
        }
        // Each column uses the same converter as in the update adapter. A row written by the
        // insert path therefore reads back exactly like one written by the update path.
        final String _tmp = Converter.fromMapString(entity.getLongs());
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, _tmp);
        }
        final String _tmp_1 = Converter.fromMapString(entity.getBytes());
        if (_tmp_1 == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, _tmp_1);
        }
        final String _tmp_2 = Converter.fromMapString(entity.getFloats());
        if (_tmp_2 == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, _tmp_2);
        }
        final String _tmp_3 = Converter.fromMapString(entity.getDoubles());
        if (_tmp_3 == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, _tmp_3);
        }
        final String _tmp_4 = Converter.fromMapString(entity.getStrings());
        if (_tmp_4 == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, _tmp_4);
        }
        final String _tmp_5 = Converter.fromMapInteger(entity.getIntegers());
        if (_tmp_5 == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, _tmp_5);
        }
        final String _tmp_6 = Converter.fromMapString(entity.getBooleans());
        if (_tmp_6 == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, _tmp_6);
        }
        final String _tmp_7 = Converter.fromMapStringList(entity.getByteLists());
        if (_tmp_7 == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, _tmp_7);
        }
        final String _tmp_8 = Converter.fromMapStringList(entity.getLongLists());
        if (_tmp_8 == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, _tmp_8);
        }
        final String _tmp_9 = Converter.fromMapStringList(entity.getFloatLists());
        if (_tmp_9 == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, _tmp_9);
        }
        final String _tmp_10 = Converter.fromMapStringList(entity.getDoubleLists());
        if (_tmp_10 == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, _tmp_10);
        }
        final String _tmp_11 = Converter.fromMapStringList(entity.getStringLists());
        if (_tmp_11 == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, _tmp_11);
        }
        final String _tmp_12 = Converter.fromMapStringList(entity.getIntegerLists());
        if (_tmp_12 == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, _tmp_12);
        }
        final String _tmp_13 = Converter.fromMapStringList(entity.getBooleanLists());
        if (_tmp_13 == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, _tmp_13);
        }
        final String _tmp_14 = Converter.fromMapStringMap(entity.getByteMaps());
        if (_tmp_14 == null) {
          statement.bindNull(17);
        } else {
          statement.bindText(17, _tmp_14);
        }
        final String _tmp_15 = Converter.fromMapStringMap(entity.getLongMaps());
        if (_tmp_15 == null) {
          statement.bindNull(18);
        } else {
          statement.bindText(18, _tmp_15);
        }
        final String _tmp_16 = Converter.fromMapStringMap(entity.getFloatMaps());
        if (_tmp_16 == null) {
          statement.bindNull(19);
        } else {
          statement.bindText(19, _tmp_16);
        }
        final String _tmp_17 = Converter.fromMapStringMap(entity.getDoubleMaps());
        if (_tmp_17 == null) {
          statement.bindNull(20);
        } else {
          statement.bindText(20, _tmp_17);
        }
        final String _tmp_18 = Converter.fromMapStringMap(entity.getStringMaps());
        if (_tmp_18 == null) {
          statement.bindNull(21);
        } else {
          statement.bindText(21, _tmp_18);
        }
        final String _tmp_19 = Converter.fromMapStringMap(entity.getIntegerMaps());
        if (_tmp_19 == null) {
          statement.bindNull(22);
        } else {
          statement.bindText(22, _tmp_19);
        }
        // BooleanMaps is the last column, at index 23. The number of bind calls here must equal
        // the placeholder count in the INSERT statement.
        final String _tmp_20 = Converter.fromMapStringMap(entity.getBooleanMaps());
        if (_tmp_20 == null) {
          statement.bindNull(23);
        } else {
          statement.bindText(23, _tmp_20);
        }
      }
    }, new EntityDeleteOrUpdateAdapter<GridEntityDTO>() {
      @Override
      protected String createQuery() {
        // A plain UPDATE keyed on uuid; SQLite's default conflict action is ABORT. It runs only
        // for entities whose insert hit a conflict.
        return "UPDATE `grid_entity_dto` SET `uuid` = ?,`entity` = ?,`longs` = ?,`bytes` = ?,`floats` = ?,`doubles` = ?,`strings` = ?,`integers` = ?,`booleans` = ?,`byteLists` = ?,`longLists` = ?,`floatLists` = ?,`doubleLists` = ?,`stringLists` = ?,`integerLists` = ?,`booleanLists` = ?,`byteMaps` = ?,`longMaps` = ?,`floatMaps` = ?,`doubleMaps` = ?,`stringMaps` = ?,`integerMaps` = ?,`booleanMaps` = ? WHERE `uuid` = ?";
      }

      @Override
      protected void bind(final SQLiteStatement statement, final GridEntityDTO entity) {
        // Same bindings as the update adapter above, so both update paths store identical text for
        // the same entity.
        if (entity.getUuid() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getUuid());
        }
        if (entity.getEntity() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getEntity());
        }
        final String _tmp = Converter.fromMapString(entity.getLongs());
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, _tmp);
        }
        final String _tmp_1 = Converter.fromMapString(entity.getBytes());
        if (_tmp_1 == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, _tmp_1);
        }
        final String _tmp_2 = Converter.fromMapString(entity.getFloats());
        if (_tmp_2 == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, _tmp_2);
        }
        final String _tmp_3 = Converter.fromMapString(entity.getDoubles());
        if (_tmp_3 == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, _tmp_3);
        }
        final String _tmp_4 = Converter.fromMapString(entity.getStrings());
        if (_tmp_4 == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, _tmp_4);
        }
        final String _tmp_5 = Converter.fromMapInteger(entity.getIntegers());
        if (_tmp_5 == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, _tmp_5);
        }
        final String _tmp_6 = Converter.fromMapString(entity.getBooleans());
        if (_tmp_6 == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, _tmp_6);
        }
        final String _tmp_7 = Converter.fromMapStringList(entity.getByteLists());
        if (_tmp_7 == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, _tmp_7);
        }
        final String _tmp_8 = Converter.fromMapStringList(entity.getLongLists());
        if (_tmp_8 == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, _tmp_8);
        }
        final String _tmp_9 = Converter.fromMapStringList(entity.getFloatLists());
        if (_tmp_9 == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, _tmp_9);
        }
        final String _tmp_10 = Converter.fromMapStringList(entity.getDoubleLists());
        if (_tmp_10 == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, _tmp_10);
        }
        final String _tmp_11 = Converter.fromMapStringList(entity.getStringLists());
        if (_tmp_11 == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, _tmp_11);
        }
        final String _tmp_12 = Converter.fromMapStringList(entity.getIntegerLists());
        if (_tmp_12 == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, _tmp_12);
        }
        final String _tmp_13 = Converter.fromMapStringList(entity.getBooleanLists());
        if (_tmp_13 == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, _tmp_13);
        }
        final String _tmp_14 = Converter.fromMapStringMap(entity.getByteMaps());
        if (_tmp_14 == null) {
          statement.bindNull(17);
        } else {
          statement.bindText(17, _tmp_14);
        }
        final String _tmp_15 = Converter.fromMapStringMap(entity.getLongMaps());
        if (_tmp_15 == null) {
          statement.bindNull(18);
        } else {
          statement.bindText(18, _tmp_15);
        }
        final String _tmp_16 = Converter.fromMapStringMap(entity.getFloatMaps());
        if (_tmp_16 == null) {
          statement.bindNull(19);
        } else {
          statement.bindText(19, _tmp_16);
        }
        final String _tmp_17 = Converter.fromMapStringMap(entity.getDoubleMaps());
        if (_tmp_17 == null) {
          statement.bindNull(20);
        } else {
          statement.bindText(20, _tmp_17);
        }
        final String _tmp_18 = Converter.fromMapStringMap(entity.getStringMaps());
        if (_tmp_18 == null) {
          statement.bindNull(21);
        } else {
          statement.bindText(21, _tmp_18);
        }
        final String _tmp_19 = Converter.fromMapStringMap(entity.getIntegerMaps());
        if (_tmp_19 == null) {
          statement.bindNull(22);
        } else {
          statement.bindText(22, _tmp_19);
        }
        final String _tmp_20 = Converter.fromMapStringMap(entity.getBooleanMaps());
        if (_tmp_20 == null) {
          statement.bindNull(23);
        } else {
          statement.bindText(23, _tmp_20);
        }
        // The WHERE key is the entity's own uuid, so the fallback rewrites exactly the row whose
        // key blocked the insert.
        if (entity.getUuid() == null) {
          statement.bindNull(24);
        } else {
          statement.bindText(24, entity.getUuid());
        }
      }
    });
  }

  // Deletes all the given entities in one read-write transaction, so an exception from any
  // statement keeps none of the deletions. The result sums the rows removed: three entities of
  // which two exist return 2.
  @Override
  public int delete(final GridEntityDTO... entity) {
    // The flags mean not read-only (false) and run inside a transaction (true). The same pair
    // appears in every write method here.
    return DBUtil.performBlocking(__db, false, true, _connection -> {
      int _result = 0;
      // handleMultiple runs the DELETE once per entity and returns the total rows changed. An
      // empty varargs array returns 0.
      _result += __deleteAdapterOfGridEntityDTO.handleMultiple(_connection, entity);
      return _result;
    });
  }

  // Updates all the given entities in one transaction and returns the rows changed. This can be
  // fewer than the number of entities, because an entity with no stored row adds 0 and is not
  // inserted.
  @Override
  public int update(final GridEntityDTO... entity) {
    return DBUtil.performBlocking(__db, false, true, _connection -> {
      int _result = 0;
      _result += __updateAdapterOfGridEntityDTO.handleMultiple(_connection, entity);
      return _result;
    });
  }

  // The same as the varargs overload, for a List argument.
  @Override
  public int update(final List<GridEntityDTO> entity) {
    return DBUtil.performBlocking(__db, false, true, _connection -> {
      int _result = 0;
      _result += __updateAdapterOfGridEntityDTO.handleMultiple(_connection, entity);
      return _result;
    });
  }

  // Upserts all the given entities in one transaction and returns the list from
  // upsertAndReturnIdsList. New uuids are inserted, and existing ones have all their columns
  // rewritten.
  @Override
  public List<Long> upsert(final GridEntityDTO... entity) {
    return DBUtil.performBlocking(__db, false, true, _connection -> {
      return __upsertAdapterOfGridEntityDTO.upsertAndReturnIdsList(_connection, entity);
    });
  }

  // The same as the varargs upsert, for a List argument.
  @Override
  public List<Long> upsert(final List<GridEntityDTO> entity) {
    return DBUtil.performBlocking(__db, false, true, _connection -> {
      return __upsertAdapterOfGridEntityDTO.upsertAndReturnIdsList(_connection, entity);
    });
  }

  // Returns every row whose entity column equals the argument, with all fields filled. There is no
  // ORDER BY, so row order is whatever SQLite yields. A null argument compares with NULL and
  // returns an empty list.
  @Override
  public List<GridEntityDTO> select(final String entity) {
    final String _sql = "select * from grid_entity_dto where entity =?";
    // Read-only and outside a transaction, unlike the write methods above.
    return DBUtil.performBlocking(__db, true, false, _connection -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // The query has a single placeholder, at index 1.
        int _argIndex = 1;
        if (entity == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, entity);
        }
        // OrThrow fits here because select * returns every table column. A missing name means the
        // table no longer matches these 23 columns, and the call fails instead of returning
        // half-filled objects.
        final int _columnIndexOfUuid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uuid");
        final int _columnIndexOfEntity = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "entity");
        final int _columnIndexOfLongs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longs");
        final int _columnIndexOfBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bytes");
        final int _columnIndexOfFloats = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "floats");
        final int _columnIndexOfDoubles = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "doubles");
        final int _columnIndexOfStrings = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "strings");
        final int _columnIndexOfIntegers = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "integers");
        final int _columnIndexOfBooleans = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "booleans");
        final int _columnIndexOfByteLists = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "byteLists");
        final int _columnIndexOfLongLists = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longLists");
        final int _columnIndexOfFloatLists = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "floatLists");
        final int _columnIndexOfDoubleLists = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "doubleLists");
        final int _columnIndexOfStringLists = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stringLists");
        final int _columnIndexOfIntegerLists = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "integerLists");
        final int _columnIndexOfBooleanLists = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "booleanLists");
        final int _columnIndexOfByteMaps = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "byteMaps");
        final int _columnIndexOfLongMaps = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longMaps");
        final int _columnIndexOfFloatMaps = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "floatMaps");
        final int _columnIndexOfDoubleMaps = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "doubleMaps");
        final int _columnIndexOfStringMaps = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stringMaps");
        final int _columnIndexOfIntegerMaps = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "integerMaps");
        final int _columnIndexOfBooleanMaps = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "booleanMaps");
        // The list stays empty, never null, when no row matches.
        final List<GridEntityDTO> _result = new ArrayList<GridEntityDTO>();
        // step moves to the next result row and returns false after the last one, which ends the
        // loop.
        while (_stmt.step()) {
          final GridEntityDTO _item;
          // A fresh object is made for each row, and its fields are set from the columns in table
          // order.
          _item = new GridEntityDTO();
          final String _tmpUuid;
          if (_stmt.isNull(_columnIndexOfUuid)) {
            _tmpUuid = null;
          } else {
            _tmpUuid = _stmt.getText(_columnIndexOfUuid);
          }
          _item.setUuid(_tmpUuid);
          final String _tmpEntity;
          if (_stmt.isNull(_columnIndexOfEntity)) {
            _tmpEntity = null;
          } else {
            _tmpEntity = _stmt.getText(_columnIndexOfEntity);
          }
          _item.setEntity(_tmpEntity);
          // A SQL NULL column is passed to the converter as null. The setter receives whatever
          // Converter returns for that input.
          final Map<String, String> _tmpLongs;
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfLongs)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfLongs);
          }
          _tmpLongs = Converter.fromStringMapOfStrings(_tmp);
          _item.setLongs(_tmpLongs);
          final Map<String, String> _tmpBytes;
          final String _tmp_1;
          if (_stmt.isNull(_columnIndexOfBytes)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfBytes);
          }
          _tmpBytes = Converter.fromStringMapOfStrings(_tmp_1);
          _item.setBytes(_tmpBytes);
          final Map<String, String> _tmpFloats;
          final String _tmp_2;
          if (_stmt.isNull(_columnIndexOfFloats)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfFloats);
          }
          _tmpFloats = Converter.fromStringMapOfStrings(_tmp_2);
          _item.setFloats(_tmpFloats);
          final Map<String, String> _tmpDoubles;
          final String _tmp_3;
          if (_stmt.isNull(_columnIndexOfDoubles)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfDoubles);
          }
          _tmpDoubles = Converter.fromStringMapOfStrings(_tmp_3);
          _item.setDoubles(_tmpDoubles);
          final Map<String, String> _tmpStrings;
          final String _tmp_4;
          if (_stmt.isNull(_columnIndexOfStrings)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfStrings);
          }
          _tmpStrings = Converter.fromStringMapOfStrings(_tmp_4);
          _item.setStrings(_tmpStrings);
          final Map<String, Integer> _tmpIntegers;
          final String _tmp_5;
          if (_stmt.isNull(_columnIndexOfIntegers)) {
            _tmp_5 = null;
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfIntegers);
          }
          // The integers column is decoded with the integer-map converter, matching fromMapInteger
          // on the write side.
          _tmpIntegers = Converter.fromStringMapOfIntegers(_tmp_5);
          _item.setIntegers(_tmpIntegers);
          final Map<String, String> _tmpBooleans;
          final String _tmp_6;
          if (_stmt.isNull(_columnIndexOfBooleans)) {
            _tmp_6 = null;
          } else {
            _tmp_6 = _stmt.getText(_columnIndexOfBooleans);
          }
          _tmpBooleans = Converter.fromStringMapOfStrings(_tmp_6);
          _item.setBooleans(_tmpBooleans);
          final Map<String, List<String>> _tmpByteLists;
          final String _tmp_7;
          if (_stmt.isNull(_columnIndexOfByteLists)) {
            _tmp_7 = null;
          } else {
            _tmp_7 = _stmt.getText(_columnIndexOfByteLists);
          }
          // The seven *Lists columns decode through fromStringMapOfStringsList, mirroring
          // fromMapStringList on write.
          _tmpByteLists = Converter.fromStringMapOfStringsList(_tmp_7);
          _item.setByteLists(_tmpByteLists);
          final Map<String, List<String>> _tmpLongLists;
          final String _tmp_8;
          if (_stmt.isNull(_columnIndexOfLongLists)) {
            _tmp_8 = null;
          } else {
            _tmp_8 = _stmt.getText(_columnIndexOfLongLists);
          }
          _tmpLongLists = Converter.fromStringMapOfStringsList(_tmp_8);
          _item.setLongLists(_tmpLongLists);
          final Map<String, List<String>> _tmpFloatLists;
          final String _tmp_9;
          if (_stmt.isNull(_columnIndexOfFloatLists)) {
            _tmp_9 = null;
          } else {
            _tmp_9 = _stmt.getText(_columnIndexOfFloatLists);
          }
          _tmpFloatLists = Converter.fromStringMapOfStringsList(_tmp_9);
          _item.setFloatLists(_tmpFloatLists);
          final Map<String, List<String>> _tmpDoubleLists;
          final String _tmp_10;
          if (_stmt.isNull(_columnIndexOfDoubleLists)) {
            _tmp_10 = null;
          } else {
            _tmp_10 = _stmt.getText(_columnIndexOfDoubleLists);
          }
          _tmpDoubleLists = Converter.fromStringMapOfStringsList(_tmp_10);
          _item.setDoubleLists(_tmpDoubleLists);
          final Map<String, List<String>> _tmpStringLists;
          final String _tmp_11;
          if (_stmt.isNull(_columnIndexOfStringLists)) {
            _tmp_11 = null;
          } else {
            _tmp_11 = _stmt.getText(_columnIndexOfStringLists);
          }
          _tmpStringLists = Converter.fromStringMapOfStringsList(_tmp_11);
          _item.setStringLists(_tmpStringLists);
          final Map<String, List<String>> _tmpIntegerLists;
          final String _tmp_12;
          if (_stmt.isNull(_columnIndexOfIntegerLists)) {
            _tmp_12 = null;
          } else {
            _tmp_12 = _stmt.getText(_columnIndexOfIntegerLists);
          }
          _tmpIntegerLists = Converter.fromStringMapOfStringsList(_tmp_12);
          _item.setIntegerLists(_tmpIntegerLists);
          final Map<String, List<String>> _tmpBooleanLists;
          final String _tmp_13;
          if (_stmt.isNull(_columnIndexOfBooleanLists)) {
            _tmp_13 = null;
          } else {
            _tmp_13 = _stmt.getText(_columnIndexOfBooleanLists);
          }
          _tmpBooleanLists = Converter.fromStringMapOfStringsList(_tmp_13);
          _item.setBooleanLists(_tmpBooleanLists);
          final Map<String, Map<String, String>> _tmpByteMaps;
          final String _tmp_14;
          if (_stmt.isNull(_columnIndexOfByteMaps)) {
            _tmp_14 = null;
          } else {
            _tmp_14 = _stmt.getText(_columnIndexOfByteMaps);
          }
          // The seven *Maps columns decode through fromStringMapsOfStrings, mirroring
          // fromMapStringMap on write.
          _tmpByteMaps = Converter.fromStringMapsOfStrings(_tmp_14);
          _item.setByteMaps(_tmpByteMaps);
          final Map<String, Map<String, String>> _tmpLongMaps;
          final String _tmp_15;
          if (_stmt.isNull(_columnIndexOfLongMaps)) {
            _tmp_15 = null;
          } else {
            _tmp_15 = _stmt.getText(_columnIndexOfLongMaps);
          }
          _tmpLongMaps = Converter.fromStringMapsOfStrings(_tmp_15);
          _item.setLongMaps(_tmpLongMaps);
          final Map<String, Map<String, String>> _tmpFloatMaps;
          final String _tmp_16;
          if (_stmt.isNull(_columnIndexOfFloatMaps)) {
            _tmp_16 = null;
          } else {
            _tmp_16 = _stmt.getText(_columnIndexOfFloatMaps);
          }
          _tmpFloatMaps = Converter.fromStringMapsOfStrings(_tmp_16);
          _item.setFloatMaps(_tmpFloatMaps);
          final Map<String, Map<String, String>> _tmpDoubleMaps;
          final String _tmp_17;
          if (_stmt.isNull(_columnIndexOfDoubleMaps)) {
            _tmp_17 = null;
          } else {
            _tmp_17 = _stmt.getText(_columnIndexOfDoubleMaps);
          }
          _tmpDoubleMaps = Converter.fromStringMapsOfStrings(_tmp_17);
          _item.setDoubleMaps(_tmpDoubleMaps);
          final Map<String, Map<String, String>> _tmpStringMaps;
          final String _tmp_18;
          if (_stmt.isNull(_columnIndexOfStringMaps)) {
            _tmp_18 = null;
          } else {
            _tmp_18 = _stmt.getText(_columnIndexOfStringMaps);
          }
          _tmpStringMaps = Converter.fromStringMapsOfStrings(_tmp_18);
          _item.setStringMaps(_tmpStringMaps);
          final Map<String, Map<String, String>> _tmpIntegerMaps;
          final String _tmp_19;
          if (_stmt.isNull(_columnIndexOfIntegerMaps)) {
            _tmp_19 = null;
          } else {
            _tmp_19 = _stmt.getText(_columnIndexOfIntegerMaps);
          }
          _tmpIntegerMaps = Converter.fromStringMapsOfStrings(_tmp_19);
          _item.setIntegerMaps(_tmpIntegerMaps);
          final Map<String, Map<String, String>> _tmpBooleanMaps;
          final String _tmp_20;
          if (_stmt.isNull(_columnIndexOfBooleanMaps)) {
            _tmp_20 = null;
          } else {
            _tmp_20 = _stmt.getText(_columnIndexOfBooleanMaps);
          }
          _tmpBooleanMaps = Converter.fromStringMapsOfStrings(_tmp_20);
          _item.setBooleanMaps(_tmpBooleanMaps);
          // The row is added only after all 23 fields are set. If a converter throws midway, the
          // exception leaves the method and no list is returned.
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally releases the prepared statement even when a getter or converter
        // throws partway through the rows.
        _stmt.close();
      }
    });
  }

  // Deletes the row with this uuid and returns how many rows went. The result is 0 when nothing
  // matches or when uuid is null, since WHERE uuid = NULL never holds.
  @Override
  public int delete(final String uuid) {
    final String _sql = "delete from grid_entity_dto where uuid =?";
    return DBUtil.performBlocking(__db, false, true, _connection -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (uuid == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, uuid);
        }
        // A single step executes the DELETE; the statement yields no result rows, so the return
        // value of step is not needed.
        _stmt.step();
        // Reads the connection's change count straight after the DELETE. Nothing else runs on this
        // connection in between, so the count belongs to this statement alone.
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Deletes every row carrying this entity tag and returns the count: five rows tagged with the
  // same value give 5. A null tag matches nothing and returns 0.
  @Override
  public int nuke(final String entity) {
    final String _sql = "delete from grid_entity_dto where entity =?";
    return DBUtil.performBlocking(__db, false, true, _connection -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Null is bound as SQL NULL, which the = comparison never matches, so it cannot wipe rows
        // whose tag is NULL.
        if (entity == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, entity);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Runs caller-supplied SQL with the caller's own arguments and maps each result row into a
  // GridEntityDTO. The SQL may return any subset of the table's columns, so it goes through the
  // tolerant helper rather than the strict lookup used in select.
  @Override
  public List<GridEntityDTO> query(final SupportSQLiteQuery sql) {
    // Copies the support query into Room's raw form, which gives both the SQL text and a function
    // that binds the caller's arguments.
    final RoomRawQuery _internalQuery = RoomSQLiteQuery.copyFrom(sql).toRoomRawQuery();
    final String _roomSql = _internalQuery.getSql();
    // Read-only with no transaction, so SQL that modifies data does not belong in this call.
    return DBUtil.performBlocking(__db, true, false, _connection -> {
      final SQLiteStatement _stmt = _connection.prepare(_roomSql);
      try {
        // Applies the caller's arguments to the placeholders of the prepared statement before the
        // first step.
        _internalQuery.getBindingFunction().invoke(_stmt);
        final List<GridEntityDTO> _result = new ArrayList<GridEntityDTO>();
        while (_stmt.step()) {
          final GridEntityDTO _item;
          // Each row goes through the helper, which looks columns up by name again on every call.
          _item = __entityStatementConverter_comGalvevikVeraGridDatabaseGridEntityDTO(_stmt);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns an empty list: every Converter call in this class is a static method call, so no
  // converter instance has to be handed in.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Builds one GridEntityDTO from the statement's current row, and must be called only after step
  // has returned true. A column missing from the result set gets index -1 and leaves that field
  // unset. For example, "select uuid, entity from grid_entity_dto" gives objects with only uuid
  // and entity assigned.
  private GridEntityDTO __entityStatementConverter_comGalvevikVeraGridDatabaseGridEntityDTO(
      final SQLiteStatement _stmt) {
    // getColumnIndex returns -1 instead of throwing, so a partial projection is accepted here.
    final int _columnIndexOfUuid = SQLiteStatementUtil.getColumnIndex(_stmt, "uuid");
    final int _columnIndexOfEntity = SQLiteStatementUtil.getColumnIndex(_stmt, "entity");
    final int _columnIndexOfLongs = SQLiteStatementUtil.getColumnIndex(_stmt, "longs");
    final int _columnIndexOfBytes = SQLiteStatementUtil.getColumnIndex(_stmt, "bytes");
    final int _columnIndexOfFloats = SQLiteStatementUtil.getColumnIndex(_stmt, "floats");
    final int _columnIndexOfDoubles = SQLiteStatementUtil.getColumnIndex(_stmt, "doubles");
    final int _columnIndexOfStrings = SQLiteStatementUtil.getColumnIndex(_stmt, "strings");
    final int _columnIndexOfIntegers = SQLiteStatementUtil.getColumnIndex(_stmt, "integers");
    final int _columnIndexOfBooleans = SQLiteStatementUtil.getColumnIndex(_stmt, "booleans");
    final int _columnIndexOfByteLists = SQLiteStatementUtil.getColumnIndex(_stmt, "byteLists");
    final int _columnIndexOfLongLists = SQLiteStatementUtil.getColumnIndex(_stmt, "longLists");
    final int _columnIndexOfFloatLists = SQLiteStatementUtil.getColumnIndex(_stmt, "floatLists");
    final int _columnIndexOfDoubleLists = SQLiteStatementUtil.getColumnIndex(_stmt, "doubleLists");
    final int _columnIndexOfStringLists = SQLiteStatementUtil.getColumnIndex(_stmt, "stringLists");
    final int _columnIndexOfIntegerLists = SQLiteStatementUtil.getColumnIndex(_stmt, "integerLists");
    final int _columnIndexOfBooleanLists = SQLiteStatementUtil.getColumnIndex(_stmt, "booleanLists");
    final int _columnIndexOfByteMaps = SQLiteStatementUtil.getColumnIndex(_stmt, "byteMaps");
    final int _columnIndexOfLongMaps = SQLiteStatementUtil.getColumnIndex(_stmt, "longMaps");
    final int _columnIndexOfFloatMaps = SQLiteStatementUtil.getColumnIndex(_stmt, "floatMaps");
    final int _columnIndexOfDoubleMaps = SQLiteStatementUtil.getColumnIndex(_stmt, "doubleMaps");
    final int _columnIndexOfStringMaps = SQLiteStatementUtil.getColumnIndex(_stmt, "stringMaps");
    final int _columnIndexOfIntegerMaps = SQLiteStatementUtil.getColumnIndex(_stmt, "integerMaps");
    final int _columnIndexOfBooleanMaps = SQLiteStatementUtil.getColumnIndex(_stmt, "booleanMaps");
    final GridEntityDTO _item;
    // Fields whose column is absent keep whatever value GridEntityDTO's no-argument constructor
    // leaves in them.
    _item = new GridEntityDTO();
    // -1 means the column is not in this result set; only present columns are read and set.
    if (_columnIndexOfUuid != -1) {
      final String _tmpUuid;
      if (_stmt.isNull(_columnIndexOfUuid)) {
        _tmpUuid = null;
      } else {
        _tmpUuid = _stmt.getText(_columnIndexOfUuid);
      }
      _item.setUuid(_tmpUuid);
    }
    if (_columnIndexOfEntity != -1) {
      final String _tmpEntity;
      if (_stmt.isNull(_columnIndexOfEntity)) {
        _tmpEntity = null;
      } else {
        _tmpEntity = _stmt.getText(_columnIndexOfEntity);
      }
      _item.setEntity(_tmpEntity);
    }
    if (_columnIndexOfLongs != -1) {
      final Map<String, String> _tmpLongs;
      final String _tmp;
      if (_stmt.isNull(_columnIndexOfLongs)) {
        _tmp = null;
      } else {
        _tmp = _stmt.getText(_columnIndexOfLongs);
      }
      // Present columns are decoded with the same converter as in select, so both read paths
      // produce equal objects for a full row.
      _tmpLongs = Converter.fromStringMapOfStrings(_tmp);
      _item.setLongs(_tmpLongs);
    }
    if (_columnIndexOfBytes != -1) {
      final Map<String, String> _tmpBytes;
      final String _tmp_1;
      if (_stmt.isNull(_columnIndexOfBytes)) {
        _tmp_1 = null;
      } else {
        _tmp_1 = _stmt.getText(_columnIndexOfBytes);
      }
      _tmpBytes = Converter.fromStringMapOfStrings(_tmp_1);
      _item.setBytes(_tmpBytes);
    }
    if (_columnIndexOfFloats != -1) {
      final Map<String, String> _tmpFloats;
      final String _tmp_2;
      if (_stmt.isNull(_columnIndexOfFloats)) {
        _tmp_2 = null;
      } else {
        _tmp_2 = _stmt.getText(_columnIndexOfFloats);
      }
      _tmpFloats = Converter.fromStringMapOfStrings(_tmp_2);
      _item.setFloats(_tmpFloats);
    }
    if (_columnIndexOfDoubles != -1) {
      final Map<String, String> _tmpDoubles;
      final String _tmp_3;
      if (_stmt.isNull(_columnIndexOfDoubles)) {
        _tmp_3 = null;
      } else {
        _tmp_3 = _stmt.getText(_columnIndexOfDoubles);
      }
      _tmpDoubles = Converter.fromStringMapOfStrings(_tmp_3);
      _item.setDoubles(_tmpDoubles);
    }
    if (_columnIndexOfStrings != -1) {
      final Map<String, String> _tmpStrings;
      final String _tmp_4;
      if (_stmt.isNull(_columnIndexOfStrings)) {
        _tmp_4 = null;
      } else {
        _tmp_4 = _stmt.getText(_columnIndexOfStrings);
      }
      _tmpStrings = Converter.fromStringMapOfStrings(_tmp_4);
      _item.setStrings(_tmpStrings);
    }
    if (_columnIndexOfIntegers != -1) {
      final Map<String, Integer> _tmpIntegers;
      final String _tmp_5;
      if (_stmt.isNull(_columnIndexOfIntegers)) {
        _tmp_5 = null;
      } else {
        _tmp_5 = _stmt.getText(_columnIndexOfIntegers);
      }
      // As in select, integers is the one scalar-map column decoded with the integer converter.
      _tmpIntegers = Converter.fromStringMapOfIntegers(_tmp_5);
      _item.setIntegers(_tmpIntegers);
    }
    if (_columnIndexOfBooleans != -1) {
      final Map<String, String> _tmpBooleans;
      final String _tmp_6;
      if (_stmt.isNull(_columnIndexOfBooleans)) {
        _tmp_6 = null;
      } else {
        _tmp_6 = _stmt.getText(_columnIndexOfBooleans);
      }
      _tmpBooleans = Converter.fromStringMapOfStrings(_tmp_6);
      _item.setBooleans(_tmpBooleans);
    }
    if (_columnIndexOfByteLists != -1) {
      final Map<String, List<String>> _tmpByteLists;
      final String _tmp_7;
      if (_stmt.isNull(_columnIndexOfByteLists)) {
        _tmp_7 = null;
      } else {
        _tmp_7 = _stmt.getText(_columnIndexOfByteLists);
      }
      // The list-valued columns use the list converter whether or not the other columns are
      // present.
      _tmpByteLists = Converter.fromStringMapOfStringsList(_tmp_7);
      _item.setByteLists(_tmpByteLists);
    }
    if (_columnIndexOfLongLists != -1) {
      final Map<String, List<String>> _tmpLongLists;
      final String _tmp_8;
      if (_stmt.isNull(_columnIndexOfLongLists)) {
        _tmp_8 = null;
      } else {
        _tmp_8 = _stmt.getText(_columnIndexOfLongLists);
      }
      _tmpLongLists = Converter.fromStringMapOfStringsList(_tmp_8);
      _item.setLongLists(_tmpLongLists);
    }
    if (_columnIndexOfFloatLists != -1) {
      final Map<String, List<String>> _tmpFloatLists;
      final String _tmp_9;
      if (_stmt.isNull(_columnIndexOfFloatLists)) {
        _tmp_9 = null;
      } else {
        _tmp_9 = _stmt.getText(_columnIndexOfFloatLists);
      }
      _tmpFloatLists = Converter.fromStringMapOfStringsList(_tmp_9);
      _item.setFloatLists(_tmpFloatLists);
    }
    if (_columnIndexOfDoubleLists != -1) {
      final Map<String, List<String>> _tmpDoubleLists;
      final String _tmp_10;
      if (_stmt.isNull(_columnIndexOfDoubleLists)) {
        _tmp_10 = null;
      } else {
        _tmp_10 = _stmt.getText(_columnIndexOfDoubleLists);
      }
      _tmpDoubleLists = Converter.fromStringMapOfStringsList(_tmp_10);
      _item.setDoubleLists(_tmpDoubleLists);
    }
    if (_columnIndexOfStringLists != -1) {
      final Map<String, List<String>> _tmpStringLists;
      final String _tmp_11;
      if (_stmt.isNull(_columnIndexOfStringLists)) {
        _tmp_11 = null;
      } else {
        _tmp_11 = _stmt.getText(_columnIndexOfStringLists);
      }
      _tmpStringLists = Converter.fromStringMapOfStringsList(_tmp_11);
      _item.setStringLists(_tmpStringLists);
    }
    if (_columnIndexOfIntegerLists != -1) {
      final Map<String, List<String>> _tmpIntegerLists;
      final String _tmp_12;
      if (_stmt.isNull(_columnIndexOfIntegerLists)) {
        _tmp_12 = null;
      } else {
        _tmp_12 = _stmt.getText(_columnIndexOfIntegerLists);
      }
      _tmpIntegerLists = Converter.fromStringMapOfStringsList(_tmp_12);
      _item.setIntegerLists(_tmpIntegerLists);
    }
    if (_columnIndexOfBooleanLists != -1) {
      final Map<String, List<String>> _tmpBooleanLists;
      final String _tmp_13;
      if (_stmt.isNull(_columnIndexOfBooleanLists)) {
        _tmp_13 = null;
      } else {
        _tmp_13 = _stmt.getText(_columnIndexOfBooleanLists);
      }
      _tmpBooleanLists = Converter.fromStringMapOfStringsList(_tmp_13);
      _item.setBooleanLists(_tmpBooleanLists);
    }
    if (_columnIndexOfByteMaps != -1) {
      final Map<String, Map<String, String>> _tmpByteMaps;
      final String _tmp_14;
      if (_stmt.isNull(_columnIndexOfByteMaps)) {
        _tmp_14 = null;
      } else {
        _tmp_14 = _stmt.getText(_columnIndexOfByteMaps);
      }
      // The nested-map columns use the map-of-maps converter, matching fromMapStringMap on the
      // write side.
      _tmpByteMaps = Converter.fromStringMapsOfStrings(_tmp_14);
      _item.setByteMaps(_tmpByteMaps);
    }
    if (_columnIndexOfLongMaps != -1) {
      final Map<String, Map<String, String>> _tmpLongMaps;
      final String _tmp_15;
      if (_stmt.isNull(_columnIndexOfLongMaps)) {
        _tmp_15 = null;
      } else {
        _tmp_15 = _stmt.getText(_columnIndexOfLongMaps);
      }
      _tmpLongMaps = Converter.fromStringMapsOfStrings(_tmp_15);
      _item.setLongMaps(_tmpLongMaps);
    }
    if (_columnIndexOfFloatMaps != -1) {
      final Map<String, Map<String, String>> _tmpFloatMaps;
      final String _tmp_16;
      if (_stmt.isNull(_columnIndexOfFloatMaps)) {
        _tmp_16 = null;
      } else {
        _tmp_16 = _stmt.getText(_columnIndexOfFloatMaps);
      }
      _tmpFloatMaps = Converter.fromStringMapsOfStrings(_tmp_16);
      _item.setFloatMaps(_tmpFloatMaps);
    }
    if (_columnIndexOfDoubleMaps != -1) {
      final Map<String, Map<String, String>> _tmpDoubleMaps;
      final String _tmp_17;
      if (_stmt.isNull(_columnIndexOfDoubleMaps)) {
        _tmp_17 = null;
      } else {
        _tmp_17 = _stmt.getText(_columnIndexOfDoubleMaps);
      }
      _tmpDoubleMaps = Converter.fromStringMapsOfStrings(_tmp_17);
      _item.setDoubleMaps(_tmpDoubleMaps);
    }
    if (_columnIndexOfStringMaps != -1) {
      final Map<String, Map<String, String>> _tmpStringMaps;
      final String _tmp_18;
      if (_stmt.isNull(_columnIndexOfStringMaps)) {
        _tmp_18 = null;
      } else {
        _tmp_18 = _stmt.getText(_columnIndexOfStringMaps);
      }
      _tmpStringMaps = Converter.fromStringMapsOfStrings(_tmp_18);
      _item.setStringMaps(_tmpStringMaps);
    }
    if (_columnIndexOfIntegerMaps != -1) {
      final Map<String, Map<String, String>> _tmpIntegerMaps;
      final String _tmp_19;
      if (_stmt.isNull(_columnIndexOfIntegerMaps)) {
        _tmp_19 = null;
      } else {
        _tmp_19 = _stmt.getText(_columnIndexOfIntegerMaps);
      }
      _tmpIntegerMaps = Converter.fromStringMapsOfStrings(_tmp_19);
      _item.setIntegerMaps(_tmpIntegerMaps);
    }
    if (_columnIndexOfBooleanMaps != -1) {
      final Map<String, Map<String, String>> _tmpBooleanMaps;
      final String _tmp_20;
      if (_stmt.isNull(_columnIndexOfBooleanMaps)) {
        _tmp_20 = null;
      } else {
        _tmp_20 = _stmt.getText(_columnIndexOfBooleanMaps);
      }
      _tmpBooleanMaps = Converter.fromStringMapsOfStrings(_tmp_20);
      _item.setBooleanMaps(_tmpBooleanMaps);
    }
    // The object is returned with any subset of its 23 fields set, depending on which columns the
    // query returned.
    return _item;
  }
}
