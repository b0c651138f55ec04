/*
 * Declares upload, delete and download of stored files; the first two return an R result.
 */
package com.xr.qiniuyun.service;

import com.xr.common.utils.R;

import org.springframework.web.multipart.MultipartFile;

public interface QiniuyunFileService {

    R uploadFile(MultipartFile file);

    R deleteFile(String url);

    void downloadFile(String url);
}
