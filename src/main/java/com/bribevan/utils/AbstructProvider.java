/*
 * Declares a list call that takes VideoItem list and order string and returns int, plus a
 * VideoItem lookup by path.
 */
package com.bribevan.utils;

import com.bribevan.entity.VideoItem;

import java.util.ArrayList;

public interface AbstructProvider {
    int getList(ArrayList<VideoItem> videoItems, String orderby);
    VideoItem getVideoItem(String path);

}
