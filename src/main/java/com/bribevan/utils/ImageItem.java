package com.bribevan.utils;

/**
 * One image of an album (ImageBucket): its absolute path and whether the user picked it.
 * The pickers read the public fields directly and through the getters, so setSelected keeps the
 * field itself up to date.
 */
public class ImageItem {
    public String imagePath;
    public boolean isSelected = false;

    public ImageItem(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImagePath() {
        return imagePath;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        this.isSelected = selected;
    }
}
