/*
 * Lets a preview item stand as a ResourceItem by mapping the name to its title resource and the
 * icon to its thumbnail resource, so implementers supply only the two preview ids.
 */
package com.dalderel.app.video;

/**
 * An item with a title and a thumbnail, shown in the style lists by them.
 */
public interface PreviewItem extends ResourceItem {

    int getTitleResId();

    int getThumbnailResId();

    @Override
    default int getNameRes() {
        return getTitleResId();
    }

    @Override
    default int getIconRes() {
        return getThumbnailResId();
    }
}
