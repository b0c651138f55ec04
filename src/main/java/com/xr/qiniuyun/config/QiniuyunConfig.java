/*
 * Wraps the Qiniu Java SDK for one configured bucket: it builds public file URLs, uploads a
 * multipart file's bytes and deletes an object named by a URL. Upload and delete each pick the
 * region from zoneName into the shared zone field, build a fresh Configuration, and sign requests
 * with an Auth from getAuth, which checks the keys first. URLs made by getFileUrl can be passed
 * back to deleteFile, since it decodes the last path segment that getFileUrl encoded. Failures
 * during transfer are logged and reported as false rather than thrown.
 */
package com.xr.qiniuyun.config;

import com.google.gson.Gson;
import com.qiniu.common.Zone;
import com.qiniu.http.Response;
import com.qiniu.storage.BucketManager;
import com.qiniu.storage.Configuration;
import com.qiniu.storage.UploadManager;
import com.qiniu.storage.model.DefaultPutRet;
import com.qiniu.util.Auth;
import com.xr.qiniuyun.service.impl.QiniuyunFileServiceImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

@Component
@EnableConfigurationProperties({QiniuyunConfigProperties.class})
@ConditionalOnClass({QiniuyunFileServiceImpl.class})
public class QiniuyunConfig {

    private static final Logger log = LoggerFactory.getLogger(QiniuyunConfig.class);

    @Resource
    private QiniuyunConfigProperties qiniuyunConfigProperties;

    // Reassigned on every upload and delete from zoneName; a name other than the five matched
    // leaves the value from the previous call, or null before any call.
    private Zone zone;

    /**
     * 获取文件的公开访问地址：http:// + 空间域名 + / + URL 编码后的文件名。
     *
     * @param fileName 文件名
     * @return 文件访问地址
     */
    public String getFileUrl(String fileName) {
        String baseUrl = null;
        try {
            fileName = URLEncoder.encode(fileName, "utf-8").replace("+", "%20");
            baseUrl = String.format("%s/%s",
                    qiniuyunConfigProperties.getDomainOfBucket(),
                    fileName);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return "http://"+baseUrl;
    }

    /**
     * 上传 MultipartFile 文件
     *
     * @param file
     * @param key 文件在空间中的名字
     * @param override 是否覆盖服务器上已有的同名文件；
     * @return 上传成功，返回 true ；上传失败，返回 false；
     */
    public boolean uploadMultipartFile(MultipartFile file, String key, boolean override) {
        boolean flag = false;
        if ("zone0".equals(qiniuyunConfigProperties.getZoneName())) {
            zone = Zone.zone0();
        } else if ("zone1".equals(qiniuyunConfigProperties.getZoneName())) {
            zone = Zone.zone1();
        } else if ("zone2".equals(qiniuyunConfigProperties.getZoneName())) {
            zone = Zone.zone2();
        } else if ("zoneNa0".equals(qiniuyunConfigProperties.getZoneName())) {
            zone = Zone.zoneNa0();
        } else if ("zoneAs0".equals(qiniuyunConfigProperties.getZoneName())) {
            zone = Zone.zoneAs0();
        }
        Configuration cfg = new Configuration(zone);
        UploadManager uploadManager = new UploadManager(cfg);
        // The whole file is buffered in memory, 1 KB per read, before the byte-array put;
        // try-with-resources closes the input stream.
        try (InputStream is = file.getInputStream()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int len;
            while ((len = is.read(b)) != -1) {
                bos.write(b, 0, len);
            }
            byte[] uploadBytes = bos.toByteArray();

            Auth auth = getAuth();
            String upToken;
            // A token scoped to both bucket and key is the one that lets an existing object with
            // that key be replaced; the bucket-only token is used when override is false.
            if (override) {
                upToken = auth.uploadToken(qiniuyunConfigProperties.getBucketName(), key);
            } else {
                upToken = auth.uploadToken(qiniuyunConfigProperties.getBucketName());
            }
            Response response = uploadManager.put(uploadBytes, key, upToken);
            DefaultPutRet putRet = new Gson().fromJson(response.bodyString(), DefaultPutRet.class);
            log.info(putRet.key);
            log.info(putRet.hash);

            // Reached only if reading, signing and the put raised no IOException, so true means
            // the SDK call returned normally.
            flag = true;

        } catch (IOException e) {
            log.error("文件上传失败");
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * 删除服务器上的文件
     *
     * @param url
     * @return 删除成功，返回 true ；删除失败，返回 false；
     */
    public boolean deleteFile(String url) {
        boolean flag = false;

        if ("zone0".equals(qiniuyunConfigProperties.getZoneName())) {
            zone = Zone.zone0();
        } else if ("zone1".equals(qiniuyunConfigProperties.getZoneName())) {
            zone = Zone.zone1();
        } else if ("zone2".equals(qiniuyunConfigProperties.getZoneName())) {
            zone = Zone.zone2();
        } else if ("zoneNa0".equals(qiniuyunConfigProperties.getZoneName())) {
            zone = Zone.zoneNa0();
        } else if ("zoneAs0".equals(qiniuyunConfigProperties.getZoneName())) {
            zone = Zone.zoneAs0();
        }
        Configuration cfg = new Configuration(zone);
        String bucket = qiniuyunConfigProperties.getBucketName();
        // Takes the text after the last '/', or the whole string if there is none, then decodes it
        // to undo getFileUrl's encoding, e.g. '.../my%20file.png' deletes 'my file.png'.
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        Auth auth = getAuth();
        BucketManager bucketManager = new BucketManager(auth, cfg);
        try {
            bucketManager.delete(bucket, URLDecoder.decode(fileName, "UTF-8"));
            flag = true;
        } catch (IOException e) {
            log.error("文件删除失败");
            e.printStackTrace();
        }
        return flag;
    }

    // Only null keys are rejected, with an unchecked exception that escapes uploadMultipartFile
    // and deleteFile instead of turning into false.
    private Auth getAuth() {
        if (qiniuyunConfigProperties.getAccessKey() == null
                || qiniuyunConfigProperties.getSecretKey() == null) {
            throw new RuntimeException("七牛云的 accessKey 和 secretKey 均不能为空！");
        }

        Auth auth = Auth.create(qiniuyunConfigProperties.getAccessKey(),
                qiniuyunConfigProperties.getSecretKey());

        return auth;
    }
}
