/*
 * A plain mutable record of one file's attributes: public fields with no behavior, each starting
 * at its Java default until set.
 */
package calsavo;

public class FileInfo {
    public String fileName;
    public long ModifiedDate;
    public String filePath;
    public long fileSize;
    public int Count;
    public boolean IsDir;
    public boolean Selected;
    public boolean canRead;
    public boolean canWrite;
    public boolean isHidden;
    public String parentID;
    public long dbId;
    public String driveDownloadUrl;
    public String shareLink;
    public String Revision;
}
