/*
 * Checks the database in two layers. It opens DatabaseHelper directly to read the schema version
 * and the column lists, and it uses FileDao for rows: insertFile, paged queryList(offset, limit,
 * edited), updateVisibility and deleteFile. The boolean argument picks the table: false for
 * file_tbl and true for edit_file_tbl. Each test starts with empty tables because AppTestBase
 * closes and clears the helper singleton between tests.
 */
package com.dravelor.reyad.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.data.files.FileDao;
import app.data.files.FileRecord;
import app.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 18: the schema from the sql_upgrade arrays and FileDao's tables and pages. */
public class DatabaseTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The path is derived from the id as /videos/<id>.mp4, so a test can find a row by either one.
     */
    private static FileRecord record(String id, long date, boolean edit) {
        FileRecord record = new FileRecord();
        record.setFileId(id);
        record.setFilePath("/videos/" + id + ".mp4");
        record.setCreateDate(date);
        record.setEdit(edit);
        return record;
    }

    /**
     * Collects file_id in cursor order and closes the cursor, so callers can compare orderings as
     * lists.
     */
    private static List<String> ids(Cursor cursor) {
        List<String> ids = new ArrayList<>();
        while (cursor.moveToNext()) ids.add(cursor.getString(cursor.getColumnIndex("file_id")));
        cursor.close();
        return ids;
    }

    @Test
    public void schemaHasBothTablesWithVisibleNewRows() {
        SQLiteDatabase db = DatabaseHelper.getInstance(app).openDatabase();
        assertEquals(3, db.getVersion());
        for (String table : new String[] {"file_tbl", "edit_file_tbl"}) {
            Cursor columns = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            List<String> names = new ArrayList<>();
            while (columns.moveToNext()) names.add(columns.getString(columns.getColumnIndex("name")));
            columns.close();
            assertTrue(names.containsAll(List.of("file_path", "file_id", "cre_date", "visibility")));
        }
        // Hands the connection back through the helper, matching the openDatabase call above.
        DatabaseHelper.getInstance(app).closeDatabase(db);
        FileDao dao = new FileDao(app);
        // No visibility is set on the record, so the stored 1 is the insert's default.
        dao.insertFile(record("a", 1, false));
        Cursor row = dao.queryList(0, 5, false);
        row.moveToFirst();
        assertEquals(1, row.getInt(row.getColumnIndex("visibility")));
        row.close();
    }

    @Test
    public void pagesAreNewestFirstFromTheOffsetAndTablesStayApart() {
        FileDao dao = new FileDao(app);
        // Dates run from 10 to 70. Newest first with a page size of 5 gives r7..r3 at offset 0 and
        // r2, r1 at offset 5. e1 goes only to the edited table.
        for (int i = 1; i <= 7; i++) assertTrue(dao.insertFile(record("r" + i, i * 10L, false)));
        assertTrue(dao.insertFile(record("e1", 5, true)));
        assertEquals(List.of("r7", "r6", "r5", "r4", "r3"), ids(dao.queryList(0, 5, false)));
        assertEquals(List.of("r2", "r1"), ids(dao.queryList(5, 5, false)));
        assertEquals(List.of("e1"), ids(dao.queryList(0, 5, true)));
    }

    @Test
    public void updateVisibilityMatchesTheIdAndDeleteTheTablesPath() {
        FileDao dao = new FileDao(app);
        dao.insertFile(record("r1", 1, false));
        // The same id goes into both tables; updating with edit=false changes only file_tbl, so
        // the count is 1.
        dao.insertFile(record("r1", 1, true));
        // Updates the path to the dot-prefixed name and sets visibility to 0, matching on the file
        // id.
        assertEquals(1, dao.updateVisibility("/videos/.r1.mp4", false, "r1", false));
        Cursor row = dao.queryList(0, 5, false);
        row.moveToFirst();
        assertEquals("/videos/.r1.mp4", row.getString(row.getColumnIndex("file_path")));
        assertEquals(0, row.getInt(row.getColumnIndex("visibility")));
        row.close();
        // An id with no matching row updates nothing and returns 0.
        assertEquals(0, dao.updateVisibility("/x", true, "none", false));

        // Delete matches on path: the pre-update path no longer exists and fails, the current path
        // succeeds, and the edited table's r1 is kept.
        assertFalse(dao.deleteFile("/videos/r1.mp4", false));
        assertTrue(dao.deleteFile("/videos/.r1.mp4", false));
        assertTrue(ids(dao.queryList(0, 5, false)).isEmpty());
        assertEquals(List.of("r1"), ids(dao.queryList(0, 5, true)));
    }
}
