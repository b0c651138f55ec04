/*
 * Exposes file upload, delete and download by delegating to QiniuyunConfig and wrapping its
 * boolean outcomes in R success or error results. Upload stores the file under its original name
 * and returns the public URL built from that name; delete passes the URL through unchanged.
 * Download writes the file's bytes straight to the injected servlet response as an attachment.
 */
package com.xr.qiniuyun.service.impl;

import com.xr.common.utils.FileUtil;
import com.xr.common.utils.R;
import com.xr.qiniuyun.config.QiniuyunConfig;
import com.xr.qiniuyun.service.QiniuyunFileService;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Objects;

import javax.annotation.Resource;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.web.multipart.MultipartFile;

@ComponentScan(basePackages = {"com.xr.qiniuyun.config"})
public class QiniuyunFileServiceImpl implements QiniuyunFileService {

    private static final Logger log = LoggerFactory.getLogger(QiniuyunFileServiceImpl.class);

    @Resource
    private QiniuyunConfig qiniuyunConfig;
    @Resource
    private HttpServletResponse response;

    @Override
    public R uploadFile(MultipartFile file) {
        String fileName = file.getOriginalFilename();
        // override is true, so uploading a file whose name already exists replaces the stored
        // object.
        boolean flag = qiniuyunConfig.uploadMultipartFile(file, fileName, true);
        if (flag) {
            return R.ok("文件上传成功", qiniuyunConfig.getFileUrl(fileName));
        } else {
            return R.error("文件上传失败");
        }
    }

    @Override
    public R deleteFile(String url) {
        boolean flag = qiniuyunConfig.deleteFile(url);
        if (flag) {
            return R.ok("文件删除成功");
        } else {
            return R.error("文件删除失败");
        }
    }

    @Override
    public void downloadFile(String url) {

        try {
            // The last URL segment is decoded, then re-encoded with %20 for spaces, so the
            // attachment filename header matches the stored name.
            String fileName = URLDecoder.decode(url.substring(url.lastIndexOf("/") + 1), "UTF-8");
            ServletOutputStream sos = response.getOutputStream();
            response.addHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20"));
            response.setContentType("application/octet-stream");
            // Headers are set before any byte is written; Objects.requireNonNull turns a null from
            // FileUtil.getFileStream into a NullPointerException, which the IOException catch does
            // not handle.
            sos.write(Objects.requireNonNull(FileUtil.getFileStream(url)));
            sos.flush();
            sos.close();
        } catch (IOException e) {
            log.error("文件下载失败");
            e.printStackTrace();
        }

    }
}
