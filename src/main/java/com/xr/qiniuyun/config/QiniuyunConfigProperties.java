/*
 * Holds the Qiniu account keys, bucket name, bucket domain, region name and an expiry, bound from
 * properties prefixed qiniuyun; Lombok's @Data supplies the getters QiniuyunConfig reads.
 */
package com.xr.qiniuyun.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@ConfigurationProperties(prefix = "qiniuyun")
@Configuration
@Data
public class QiniuyunConfigProperties {

    /**
     * 七牛云的 accessKey
     */
    private String accessKey;

    /**
     * 七牛云的 secretKey
     */
    private String secretKey;

    /**
     * 用于访问七牛云存储空间中文件的域名
     */
    private String domainOfBucket;

    /**
     * 七牛云的空间名
     */
    private String bucketName;

    /**
     * 七牛云存储空间名字所在的区域
     */
    private String zoneName;

    /**
     * 有效期（秒）
     */
    private long expireInSeconds;

}
