package com.y2w.uikit.common;

/**
 * URLs of image sizes. The attachment server keeps one size of each image, the original, so
 * the large picture is the image's own URL.
 */
public class ImageHandler {

    public static String getAvatarLarge(String url) {
        return url == null ? "" : url;
    }
}
