/*
 * Reads and writes saved-file rows in SQLite through the shared DatabaseHelper, using
 * edit_file_tbl when the edit flag is set and file_tbl otherwise. Insert, delete and update each
 * open the database, run one statement and close it in finally. A failure is only logged, and the
 * method returns false or 0. queryList instead returns an open cursor over one page of rows,
 * newest first.
 */
package app.data.files;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.DatabaseHelper;
import app.util.Logger;

public class FileDao {
    private DatabaseHelper dbHelper = null;

    public FileDao(Context context) {
        this.dbHelper = DatabaseHelper.getInstance(context);
    }

    public boolean insertFile(FileRecord record) {
        boolean inserted = false;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.openDatabase();
            ContentValues values = new ContentValues();
            values.put("file_path", record.getFilePath());
            values.put("file_id", record.getFileId());
            values.put("cre_date", record.getCreateDate());
            // The record's own edit flag picks the table; no visibility value is written here.
            if (record.isEdit()) {
                inserted = dbHelper.insertRow("edit_file_tbl", values, db);
            } else inserted = dbHelper.insertRow("file_tbl", values, db);
            Logger.log("FileDAO", "insertFilePath>>>isInsert:" + inserted + ":values:" + values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbHelper.closeDatabase(db);
        }
        return inserted;
    }

    public boolean deleteFile(String path, boolean is_edit) {
        boolean deleted = false;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.openDatabase();
            if (is_edit) {
                // String.valueOf turns a null path into the text "null", so it matches only a row
                // stored with that text.
                deleted = dbHelper.deleteRows("edit_file_tbl", "file_path=?", new String[]{String.valueOf(path)}, db);
            } else deleted = dbHelper.deleteRows("file_tbl", "file_path=?", new String[]{String.valueOf(path)}, db);
            Logger.log("FileDAO", "deleteFilePath>>>filePath:" + path);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbHelper.closeDatabase(db);
        }
        return deleted;
    }

    /**
     * Rows are selected by fileId. file_path is also overwritten with path, and visibility is
     * stored as 1 or 0. Returns the number of rows updated, or 0 on failure.
     */
    public int updateVisibility(String path, boolean visible, String fileId, boolean is_edit) {
        int i = 0;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.openDatabase();
            ContentValues values = new ContentValues();
            values.put("file_path", path);
            if (visible) {
                values.put("visibility", 1);
            } else
                values.put("visibility", 0);
            if (is_edit) {
                i = dbHelper.updateRows("edit_file_tbl", values, "file_id = ?", new String[]{String.valueOf(fileId)}, db);
            } else
                i = dbHelper.updateRows("file_tbl", values, "file_id = ?", new String[]{String.valueOf(fileId)}, db);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbHelper.closeDatabase(db);
        }
        return i;
    }

    /**
     * Unlike the other methods, this does not call closeDatabase, and it returns null on failure;
     * the caller owns the returned cursor and must close it.
     */
    public Cursor queryList(int offset, int count, boolean is_edit) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.openDatabase();
            String table;
            if (is_edit) {
                table = "edit_file_tbl";
            } else
                table = "file_tbl";
            // Offset and count are joined into the SQL text. Offset 20 and count 10 give "limit 20
            // , 10", which SQLite reads as skipping 20 rows and returning the next 10 by cre_date
            // descending.
            String query = "Select * from" + " " + table + " "
                    + "order by cre_date Desc limit " + offset + " , " + count;
            Logger.log("FileDAO", "getVideoList:" + query);
            cursor = db.rawQuery(query, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }
}
