/*
 * Serializable so lists of items can travel in intent extras to the player; the same class serves
 * list rows, locked entries and history rows, each filling only some fields. withoutAdRows filters
 * rows by view type.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One video entry: a list/grid row, a locked video or a playback-history entry.
 */
public class VideoItem implements Serializable {
    /**
     * Row id in the history table, or the id stored with a locked entry.
     */
    private int id;
    /**
     * Settable only; no getter reads it back.
     */
    private long mediaId;
    private String name;
    private String path;
    private long size;
    /**
     * Display text for the size, kept apart from the byte count in size.
     */
    private String sizeText;
    private long duration;
    private long position;
    /**
     * Percent watched, 0 to 100 as the player computes it.
     */
    private int progress;
    /**
     * 2 and 3 mark ad rows; any other value counts as a video.
     */
    private int viewType;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getSizeText() {
        return sizeText;
    }

    public void setSizeText(String sizeText) {
        this.sizeText = sizeText;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    /** The rows that are videos: the shown list without its ad rows (view types 2 and 3). */
    public static ArrayList<VideoItem> withoutAdRows(List<VideoItem> rows) {
        ArrayList<VideoItem> videos = new ArrayList<>();
        for (VideoItem item : rows) {
            // Order is kept and the input is not changed: types [0, 2, 0, 3, 0] give the three
            // type-0 items.
            if (item.getViewType() != 2 && item.getViewType() != 3) {
                videos.add(item);
            }
        }
        return videos;
    }
}
