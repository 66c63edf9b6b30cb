/*
 * Groups ImageItem entries under a bucket name, and count is set separately rather than derived
 * from imageList.
 */
package com.bribevan.utils;

import java.util.List;

/**
 * 相册实体
 */
public  class ImageBucket  {
    public  int count = 0;
    public  String bucketName;
    public  List<ImageItem> imageList;
}
