package app.data.files;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.DatabaseHelper;
import app.util.Logger;

/**
 * Every method opens the database through DatabaseHelper. The insert, delete and update methods
 * close it in finally, even after an exception.
 */
public class FileDao {
    private DatabaseHelper dbHelper = null;

    public FileDao(Context paramContext) {
        this.dbHelper = DatabaseHelper.getInstance(paramContext);
    }

    /**
     * isEdit picks edit_file_tbl or file_tbl. Returns false if an exception is thrown, and the
     * exception is only printed.
     */
    public boolean insertFile(FileRecord paramVideoDataModel) {
        boolean bool1 = false;
        SQLiteDatabase localSQLiteDatabase = null;
        try {
            localSQLiteDatabase = dbHelper.openDatabase();
            ContentValues localContentValues = new ContentValues();
            localContentValues.put("file_path", paramVideoDataModel.getFilePath());
            localContentValues.put("file_id", paramVideoDataModel.getFileId());
            localContentValues.put("cre_date", Long.valueOf(paramVideoDataModel.getCreateDate()));
            boolean bool2;
            if (paramVideoDataModel.isEdit()) {
                bool2 = dbHelper.insertRow("edit_file_tbl", localContentValues, localSQLiteDatabase);
            } else bool2 = dbHelper.insertRow("file_tbl", localContentValues, localSQLiteDatabase);
            Logger.log("FileDAO", "insertFilePath>>>isInsert:" + bool2 + ":values:" + localContentValues);
            bool1 = bool2;
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            // Receives null if openDatabase threw.
            dbHelper.closeDatabase(localSQLiteDatabase);
        }
        return bool1;
    }

    /**
     * Deletes every row whose file_path matches. A null path is matched as the text "null" through
     * String.valueOf.
     */
    public boolean deleteFile(String paramString, boolean is_edit) {
        boolean bool1 = false;
        SQLiteDatabase localSQLiteDatabase = null;
        try {
            localSQLiteDatabase = dbHelper.openDatabase();
            boolean bool2;
            if (is_edit) {
                bool2 = dbHelper.deleteRows("edit_file_tbl", "file_path=?", new String[]{String.valueOf(paramString)}, localSQLiteDatabase);
            } else bool2 = dbHelper.deleteRows("file_tbl", "file_path=?", new String[]{String.valueOf(paramString)}, localSQLiteDatabase);
            Logger.log("FileDAO", "deleteFilePath>>>filePath:" + paramString);
            bool1 = bool2;
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            dbHelper.closeDatabase(localSQLiteDatabase);
        }
        return bool1;
    }

    /**
     * Rows are selected by file_id (paramString2). file_path is also overwritten with
     * paramString1, and visibility is stored as 1 or 0. Returns the number of rows updated, or 0
     * on failure.
     */
    public int updateVisibility(String paramString1, boolean paramBoolean1, String paramString2, boolean is_edit) {
        int i = 0;
        SQLiteDatabase localSQLiteDatabase = null;
        try {
            localSQLiteDatabase = dbHelper.openDatabase();
            ContentValues localContentValues = new ContentValues();
            localContentValues.put("file_path", paramString1);
            if (paramBoolean1) {
                localContentValues.put("visibility", Integer.valueOf(1));
            } else
                localContentValues.put("visibility", Integer.valueOf(0));
            if (is_edit) {
                i = dbHelper.updateRows("edit_file_tbl", localContentValues, "file_id = ?", new String[]{String.valueOf(paramString2)}, localSQLiteDatabase);
            } else
                i = dbHelper.updateRows("file_tbl", localContentValues, "file_id = ?", new String[]{String.valueOf(paramString2)}, localSQLiteDatabase);
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            dbHelper.closeDatabase(localSQLiteDatabase);
        }
        return i;
    }

    /**
     * SQLite "limit a , b" means offset a and count b, newest cre_date first. Example: (20, 10)
     * returns rows 21 to 30. The database stays open and the caller owns the cursor. Returns null
     * on failure.
     */
    public Cursor queryList(int paramInt1, int paramInt2, boolean is_edit) {

        try
        {
            Cursor cursor = null;
            try {
                SQLiteDatabase localSQLiteDatabase = dbHelper.openDatabase();
                String str;
                if (is_edit) {
                    str = "edit_file_tbl";
                } else
                    str = "file_tbl";
                String query = "Select * from" + " " + str + " "
                        + "order by cre_date Desc limit " + paramInt1 + " , " + paramInt2;
                Logger.log("FileDAO", "getVideoList:" + query);
                cursor = localSQLiteDatabase.rawQuery(query, null);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return cursor;
        }catch (Throwable e1) {
            throw e1;
        }
    }
}
