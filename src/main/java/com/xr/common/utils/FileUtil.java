/*
 * Reads everything behind a URL into memory. The stream is closed by try-with-resources. A
 * malformed URL is also an IOException, so it gives null too, and callers must check for null.
 */
package com.xr.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StreamUtils;

public class FileUtil {

    private static final Logger log = LoggerFactory.getLogger(FileUtil.class);

    /**
     * 读取 url 处文件的全部内容
     *
     * @param url 文件的访问地址
     * @return 文件内容；读取失败，返回 null；
     */
    public static byte[] getFileStream(String url) {
        try (InputStream is = new URL(url).openStream()) {
            return StreamUtils.copyToByteArray(is);
        } catch (IOException e) {
            log.error("文件读取失败");
            e.printStackTrace();
            return null;
        }
    }
}
