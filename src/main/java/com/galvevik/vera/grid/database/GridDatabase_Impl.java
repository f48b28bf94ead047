/*
 * Defines the SQLite schema for a single table, grid_entity_dto, through Room's open delegate, and
 * hands out the data-access object that queries it. Room calls the delegate's hooks around each
 * connection. It calls createAllTables for a new file and dropAllTables plus the pre- and
 * post-migrate hooks around migrations. It then calls onValidateSchema to compare the live table
 * with the expected columns and index, and onOpen to start change tracking. The CREATE statement,
 * the validation map, the invalidation tracker and clearAllTables each name the same table, so a
 * schema change has to be made in all of them together. The DAO is created once, on first request,
 * and shared afterwards.
 */
package com.galvevik.vera.grid.database;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class GridDatabase_Impl extends GridDatabase {
  // Volatile so that the unlocked null check in gridEntityDAO sees an instance that was fully
  // built inside the synchronized block.
  private volatile GridEntityDAO _gridEntityDAO;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // 8 is the schema version that Room compares with the version stored in the database file to
    // decide whether to create, migrate or simply open it. The first hash string is the same value
    // that createAllTables writes into room_master_table, where Room reads it back on later opens.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(8, "e31e6a9f7b9e5b8397d479de87631b48", "65132ce6d511c784262324b20a3fb3e7") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // Only uuid and entity are NOT NULL. The other 21 columns hold the DTO's map fields as
        // TEXT, so each map must pass through a converter to and from a string.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `grid_entity_dto` (`uuid` TEXT NOT NULL, `entity` TEXT NOT NULL, `longs` TEXT, `bytes` TEXT, `floats` TEXT, `doubles` TEXT, `strings` TEXT, `integers` TEXT, `booleans` TEXT, `byteLists` TEXT, `longLists` TEXT, `floatLists` TEXT, `doubleLists` TEXT, `stringLists` TEXT, `integerLists` TEXT, `booleanLists` TEXT, `byteMaps` TEXT, `longMaps` TEXT, `floatMaps` TEXT, `doubleMaps` TEXT, `stringMaps` TEXT, `integerMaps` TEXT, `booleanMaps` TEXT, PRIMARY KEY(`uuid`))");
        // Non-unique index on entity, which serves the DAO's select and nuke queries that filter
        // by entity.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_grid_entity_dto_entity` ON `grid_entity_dto` (`entity`)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id 42 together with INSERT OR REPLACE keeps a single row holding the identity
        // hash, even if this runs more than once.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e31e6a9f7b9e5b8397d479de87631b48')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Drops only the app table, while room_master_table stays in place.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `grid_entity_dto`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Runs on every open so that observers of grid_entity_dto get change notifications from
        // the tracker built in createInvalidationTracker.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Clears any full-text-search sync triggers before migrations run. This schema declares
        // none, since the shadow-table map below is empty.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // The expected column map mirrors the CREATE TABLE statement: 2 key columns plus 21 map
        // columns make 23 entries. Each column's name, type, nullability and primary-key position
        // must match exactly, or validation fails.
        final Map<String, TableInfo.Column> _columnsGridEntityDto = new HashMap<String, TableInfo.Column>(23);
        // primaryKeyPosition 1 marks uuid as the first and only key column. Every other column
        // uses 0, meaning it is not part of the key.
        _columnsGridEntityDto.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGridEntityDto.put("entity", new TableInfo.Column("entity", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGridEntityDto.put("longs", new TableInfo.Column("longs", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGridEntityDto.put("bytes", new TableInfo.Column("bytes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGridEntityDto.put("floats", new TableInfo.Column("floats", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGridEntityDto.put("doubles", new TableInfo.Column("doubles", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGridEntityDto.put("strings", new TableInfo.Column("strings", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGridEntityDto.put("integers", new TableInfo.Column("integers", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGridEntityDto.put("booleans", new TableInfo.Column("booleans", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGridEntityDto.put("byteLists", new TableInfo.Column("byteLists", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGridEntityDto.put("longLists", new TableInfo.Column("longLists", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGridEntityDto.put("floatLists", new TableInfo.Column("floatLists", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGridEntityDto.put("doubleLists", new TableInfo.Column("doubleLists", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGridEntityDto.put("stringLists", new TableInfo.Column("stringLists", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGridEntityDto.put("integerLists", new TableInfo.Column("integerLists", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGridEntityDto.put("booleanLists", new TableInfo.Column("booleanLists", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGridEntityDto.put("byteMaps", new TableInfo.Column("byteMaps", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGridEntityDto.put("longMaps", new TableInfo.Column("longMaps", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGridEntityDto.put("floatMaps", new TableInfo.Column("floatMaps", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGridEntityDto.put("doubleMaps", new TableInfo.Column("doubleMaps", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGridEntityDto.put("stringMaps", new TableInfo.Column("stringMaps", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGridEntityDto.put("integerMaps", new TableInfo.Column("integerMaps", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGridEntityDto.put("booleanMaps", new TableInfo.Column("booleanMaps", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysGridEntityDto = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesGridEntityDto = new HashSet<TableInfo.Index>(1);
        // Must match the index created in createAllTables: non-unique, on entity alone, ascending.
        _indicesGridEntityDto.add(new TableInfo.Index("index_grid_entity_dto_entity", false, Arrays.asList("entity"), Arrays.asList("ASC")));
        final TableInfo _infoGridEntityDto = new TableInfo("grid_entity_dto", _columnsGridEntityDto, _foreignKeysGridEntityDto, _indicesGridEntityDto);
        // Reads the real table definition from this connection, so a file left with an older or
        // hand-edited layout is caught here.
        final TableInfo _existingGridEntityDto = TableInfo.read(connection, "grid_entity_dto");
        // Any difference in columns, foreign keys or indices fails the check, and the message
        // prints the expected and the found layouts side by side to show the mismatch.
        if (!_infoGridEntityDto.equals(_existingGridEntityDto)) {
          return new RoomOpenDelegate.ValidationResult(false, "grid_entity_dto(com.galvevik.vera.grid.database.GridEntityDTO).\n"
                  + " Expected:\n" + _infoGridEntityDto + "\n"
                  + " Found:\n" + _existingGridEntityDto);
        }
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // No full-text-search shadow tables and no views exist, so both maps stay empty and only
    // grid_entity_dto is tracked for changes.
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "grid_entity_dto");
  }

  @Override
  public void clearAllTables() {
    // false tells Room the table has no foreign keys, so it does not need to toggle foreign-key
    // enforcement while deleting every row.
    super.performClear(false, "grid_entity_dto");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Room uses this map to learn which converter classes the DAO needs, so it can check that they
    // were supplied when the database was built.
    _typeConvertersMap.put(GridEntityDAO.class, GridEntityDAO_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    // No auto-migration specs are declared, so the set is always empty.
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    // No auto-migrations are declared, so this list is always empty.
    return _autoMigrations;
  }

  @Override
  GridEntityDAO gridEntityDAO() {
    // The fast path skips the lock once the DAO exists. The second null check inside the lock
    // stops two threads that both saw null from creating two instances.
    if (_gridEntityDAO != null) {
      return _gridEntityDAO;
    } else {
      synchronized(this) {
        if(_gridEntityDAO == null) {
          _gridEntityDAO = new GridEntityDAO_Impl(this);
        }
        return _gridEntityDAO;
      }
    }
  }
}
