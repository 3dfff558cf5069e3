/*
 * Wraps the app's single SQLite database. Creating the database and every version step run SQL
 * statements read from string-array resources named sql_upgrade_ plus the target version, applied
 * in ascending order. Callers share one helper from getInstance, take the writable database with
 * openDatabase and hand it back with closeDatabase. Those two methods keep a shared open count, so
 * the connection is closed only once the count drops to zero. The row helpers act on whatever
 * database they are passed.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dravelor.reyad.record.view.App;

public class DatabaseHelper extends SQLiteOpenHelper {

  private static final String DATABASE_NAME = "game_recorder";
  private static final int DATABASE_VERSION = 3;
  /**
   * Holds the single helper; the context from the first getInstance call is the one kept, and
   * contexts passed later are ignored.
   */
  private static volatile DatabaseHelper instance;
  /**
   * Number of openDatabase calls not yet matched by closeDatabase, guarded by the helper's monitor
   * through those two synchronized methods.
   */
  private int openCount = 0;

  private DatabaseHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  public static synchronized DatabaseHelper getInstance(Context context) {
    if (instance == null) {
      synchronized (DatabaseHelper.class) {
        if (instance == null) {
          instance = new DatabaseHelper(context);
        }
      }
    }
    return instance;
  }

  /**
   * Passing 1 as the old version runs the arrays for versions 2 and 3 on a new database; an array
   * named for version 1 is never applied on this path.
   */
  @Override public void onCreate(SQLiteDatabase db) {
    //only first time oldVersion=1
    runUpgrades(db, 1, DATABASE_VERSION);
  }

  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    runUpgrades(db, oldVersion, newVersion);
  }

  /**
   * The insert runs in its own transaction, which is marked successful whether or not the row went
   * in; the result is true only when insert returns a row id above zero, since it returns -1 on
   * failure.
   */
  public boolean insertRow(String table, ContentValues cv, SQLiteDatabase db) {
    boolean inserted = false;
    db.beginTransaction();
    long id = db.insert(table, null, cv);
    if (id > 0) {
      inserted = true;
    }
    db.setTransactionSuccessful();
    db.endTransaction();
    return inserted;
  }

  public boolean deleteRows(String table, String selection, String[] selectionArgs,
      SQLiteDatabase db) {
    // True when at least one row matched the selection and was deleted.
    return db.delete(table, selection, selectionArgs) > 0;
  }

  public int updateRows(String table, ContentValues cv, String WhereClause, String[] whereArgs,
      SQLiteDatabase db) {
    return db.update(table, cv, WhereClause, whereArgs);
  }

  /**
   * Each call must be matched by exactly one closeDatabase; the first getWritableDatabase call may
   * create or upgrade the database, running onCreate or onUpgrade.
   */
  public synchronized SQLiteDatabase openDatabase() {
    SQLiteDatabase database = getWritableDatabase();
    openCount++;
    return database;
  }

  /**
   * A null db comes from an openDatabase that threw and was never counted, so it changes nothing.
   * Otherwise the count goes down, and close() runs once it is zero or below.
   */
  public synchronized void closeDatabase(SQLiteDatabase db) {
    if (db == null) {
      return;
    }
    openCount--;
    if (openCount <= 0) {
      close();
    }
  }

  private void runUpgrades(SQLiteDatabase db, int oldVersion, int newVersion)
      throws SQLException {
    Log.v("DatabaseHelper", "upgradeDB oldVersion " + oldVersion + " newVersion " + newVersion);
    // Steps one version at a time: going from 1 to 3 runs sql_upgrade_2 and then sql_upgrade_3.
    // When newVersion is not above oldVersion, the loop runs no step.
    for (int targetVersion = oldVersion + 1; targetVersion <= newVersion; ++targetVersion) {
      int stringResource =
          App.getAppContext().getResources().getIdentifier("sql_upgrade_" + targetVersion, "array",
              App.getAppContext().getPackageName());

      // getIdentifier returns 0 when no resource has that name, so a version without an array is
      // skipped instead of failing.
      if (stringResource > 0) {
        String[] stringArray = App.getAppContext().getResources().getStringArray(stringResource);
        for (int i = 0; i < stringArray.length; ++i) {
          Log.v("DatabaseHelper", "upgrade query = " + stringArray[i].trim());
          // Each array item is one trimmed statement; if one fails, execSQL throws SQLException
          // and the remaining statements and versions are not run.
          db.execSQL(stringArray[i].trim());
        }
      }
    }
  }
}
