/*
 * Plain holder for one saved file's path, id, creation time and edit flag. FileDao.insertFile
 * writes the first three as columns and uses the flag to choose edit_file_tbl over file_tbl.
 */
package app.data.files;

public class FileRecord {
    private String filePath;
    private String fileId;
    private long createDate;
    private boolean edit;

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public boolean isEdit() {
        return edit;
    }


    public long getCreateDate() {
        return createDate;
    }

    public String getFileId() {
        return fileId;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }
}
