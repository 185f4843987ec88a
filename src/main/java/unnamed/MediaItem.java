/*
 * Gallery entry for a video or photo, holding an id, path, duration in milliseconds and rotation.
 * It also carries a display name, a Uri, a weakly held thumbnail, and selected, checked, hidden
 * and loaded flags. The setters for name, Uri, thumbnail, loaded, checked and hidden, and the
 * getters for name, Uri and thumbnail, share the instance lock; the other accessors do not take
 * it.
 */
package unnamed;

import android.graphics.Bitmap;
import android.net.Uri;

import java.lang.ref.WeakReference;

public class MediaItem {
    public enum MediaType {
        VIDEOS,
        PHOTOS,
        ALL
    }

    private int id;
    private MediaType type;
    private String path;
    private Uri uri;
    private int duration;

    private boolean loaded;
    /**
     * Held weakly so the garbage collector can reclaim the bitmap when nothing else references it.
     */
    private WeakReference<Bitmap> thumbnail;
    private String name;

    private boolean selected;
    private boolean checked;
    private boolean hidden;

    private int rotation;

    public MediaItem(int id, MediaType type, String path, int durationMillis) {
        this.id = id;
        this.type = type;
        this.path = path;
        this.duration = durationMillis;

        this.selected = false;
    }

    /**
     * This constructor leaves id and duration at 0 and the Uri null.
     */
    public MediaItem(MediaType type, String path) {
        this.type = type;
        this.path = path;
        this.selected = false;
    }

    public int getId() {
        return this.id;
    }

    public MediaType getType() {
        return this.type;
    }

    public String getPath() {
        return this.path;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public synchronized Uri getUri() {
        return uri;
    }

    public boolean hasPath() {
        return path != null;
    }

    public synchronized void setUri(Uri uri) {
        this.uri = uri;
    }

    public synchronized void setName(String name) {
        this.name = name;
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized void setThumbnail(Bitmap bitmap) {
        thumbnail = new WeakReference<>(bitmap);
    }

    /**
     * Returns null when no thumbnail was set or when the bitmap has been reclaimed.
     */
    public synchronized Bitmap getThumbnail() {
        return thumbnail == null ? null : thumbnail.get();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isHidden() {
        return hidden;
    }

    public synchronized void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public synchronized void setChecked(boolean checked) {
        this.checked = checked;
    }

    public synchronized void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
