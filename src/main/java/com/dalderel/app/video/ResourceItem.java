/*
 * Both getters return resource ids rather than the text or the image themselves.
 */
package com.dalderel.app.video;

/**
 * An item of the style lists: a name and an icon, both resources.
 */
public interface ResourceItem {

    int getNameRes();

    int getIconRes();
}
