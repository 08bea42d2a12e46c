/*
 * Immutable record of one media-store video; every field is text as read, the size included.
 */
package unnamed;

/**
 * One video as listed by the media store: its id, path, title, folder (bucket) and size in bytes.
 */
public class FolderItem {
    private final String id;
    private final String path;
    private final String title;
    private final String folderName;
    /**
     * A byte count kept as a string, so any arithmetic needs it parsed first.
     */
    private final String size;

    public FolderItem(String id, String path, String title, String folderName, String size) {
        this.id = id;
        this.path = path;
        this.title = title;
        this.folderName = folderName;
        this.size = size;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getSize() {
        return size;
    }
}
