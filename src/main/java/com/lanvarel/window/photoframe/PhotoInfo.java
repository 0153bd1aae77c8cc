/*
 * Value object for one photo: name, folder, url, path, pixel size, rotation, orientation, caption,
 * three state flags and an optional bitmap. Only selected and the bitmap can change after
 * construction. Everything else is fixed by the constructor that was used.
 */
package com.lanvarel.window.photoframe;

import android.graphics.Bitmap;

public final class PhotoInfo
{
    private int rotation;
    private int width;
    private int orientation;
    private int height;
    private String name;
    private boolean enabled;
    private boolean hidden;
    private boolean cropped;
    /**
     * The only public mutable field. Both constructors start it false, and callers set it
     * directly.
     */
    public boolean selected;
    private String folder;
    private String url;
    private String path;
    private String caption;
    /**
     * Optional decoded image. It is null after the metadata constructor until setBitmap is called.
     */
    private Bitmap bitmap;

    /**
     * For an entry that already has a bitmap but no metadata. Sizes, rotation and orientation are
     * 0, all flags are false and caption is null.
     */
    public PhotoInfo(final String name, final String folder, final String url, final String path, final Bitmap bitmap) {
        this.selected = false;
        this.name = name;
        this.folder = folder;
        this.url = url;
        this.path = path;
        this.width = 0;
        this.height = 0;
        this.rotation = 0;
        this.orientation = 0;
        this.bitmap = bitmap;
        this.enabled = false;
        this.cropped = false;
        this.hidden = false;
    }

    /**
     * For an entry built from full metadata. The bitmap stays null until setBitmap.
     */
    public PhotoInfo(final String name, final String folder, final String url, final String path, final int width, final int height, final int rotation, final int orientation, final String caption, final boolean enabled, final boolean cropped, final boolean hidden) {
        this.selected = false;
        this.name = name;
        this.folder = folder;
        this.url = url;
        this.path = path;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.orientation = orientation;
        this.caption = caption;
        this.enabled = enabled;
        this.cropped = cropped;
        this.hidden = hidden;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * The only setter; passing null clears the image.
     */
    public final void setBitmap(final Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public final String getFolder() {
        return this.folder;
    }

    public final String getPath() {
        return this.path;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getOrientation() {
        return this.orientation;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getRotation() {
        return this.rotation;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final boolean isCropped() {
        return this.cropped;
    }

    public final boolean isHidden() {
        return this.hidden;
    }

    public final String getCaption() {
        return this.caption;
    }

    public final Bitmap getBitmap() {
        return this.bitmap;
    }
}
