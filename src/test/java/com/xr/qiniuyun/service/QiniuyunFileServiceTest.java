/*
 * Starts the Qiniu stub as a separate JVM and routes this JVM's HTTP traffic through it as a
 * proxy. It then exercises QiniuyunFileService and QiniuyunConfig against the stub under the
 * bucket, domain and keys set in the test properties. The stub's in-memory files live as long as
 * that process, so they are shared by every test. Each test that reads or deletes a file uploads
 * it first, so no test relies on another test's data or on their order.
 */
package com.xr.qiniuyun.service;

import com.xr.common.utils.FileUtil;
import com.xr.common.utils.R;
import com.xr.qiniuyun.config.QiniuyunConfig;
import com.xr.qiniuyun.config.QiniuyunConfigProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.annotation.Resource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 经七牛云存储服务的替身（stubs/QiniuyunStub.java）测试上传、下载和删除
 */
@SpringBootTest(properties = {"qiniuyun.access-key=ak", "qiniuyun.secret-key=sk", "qiniuyun.zone-name=zone0",
        "qiniuyun.domain-of-bucket=files.example.com", "qiniuyun.bucket-name=bucket"})
class QiniuyunFileServiceTest {

    // The URL the upload test expects for "年度 报告.txt" under the configured domain
    // files.example.com; download and delete reuse it.
    private static final String URL = "http://files.example.com/%E5%B9%B4%E5%BA%A6%20%E6%8A%A5%E5%91%8A.txt";

    // Static because @BeforeAll and @AfterAll methods are static; it is one process for the whole
    // class.
    private static Process stub;

    @Resource
    private QiniuyunFileService qiniuyunFileService;
    @Resource
    private QiniuyunConfig qiniuyunConfig;
    @Resource
    private QiniuyunConfigProperties qiniuyunConfigProperties;

    // Gives @SpringBootTest a configuration class to start the context from.
    @SpringBootApplication
    static class Application {
    }

    @BeforeAll
    static void startStub() throws IOException {
        // The source path is relative, so the test must run from the project root. The argument
        // "0" makes the stub pick a free port.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/QiniuyunStub.java", "0")
                .redirectErrorStream(true).start();
        // Blocks until the stub prints its first line, for example "QiniuyunStub listening on port
        // 54321", whose text after the last space gives "54321".
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        // These are JVM-wide and cover plain HTTP only. Requests that use default proxy selection,
        // such as FileUtil's URL.openStream, go to the stub instead of the named host.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", line.substring(line.lastIndexOf(' ') + 1));
    }

    @AfterAll
    static void stopStub() {
        stub.destroy();
    }

    // The part name "file" matches the form field read by the controller's upload.
    private static MockMultipartFile file(String name, String content) {
        return new MockMultipartFile("file", name, "text/plain", content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void uploadAnswersTheFileUrl() {
        R r = qiniuyunFileService.uploadFile(file("年度 报告.txt", "上传"));
        assertEquals("文件上传成功", r.get("msg"));
        assertEquals(URL, r.get("data"));
    }

    @Test
    void downloadWritesTheFileAsAttachment() {
        qiniuyunFileService.uploadFile(file("年度 报告.txt", "下载"));
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The service's output is asserted through this mock response. The attributes are reset in
        // finally so they do not stay bound to the thread for later tests.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest(), response));
        try {
            qiniuyunFileService.downloadFile(URL);
        } finally {
            RequestContextHolder.resetRequestAttributes();
        }
        assertEquals("attachment;filename=%E5%B9%B4%E5%BA%A6%20%E6%8A%A5%E5%91%8A.txt", response.getHeader("Content-Disposition"));
        assertArrayEquals("下载".getBytes(StandardCharsets.UTF_8), response.getContentAsByteArray());
    }

    @Test
    void deleteSaysWhenTheFileIsGone() {
        qiniuyunFileService.uploadFile(file("年度 报告.txt", "删除"));
        assertEquals("文件删除成功", qiniuyunFileService.deleteFile(URL).get("msg"));
        // The stub already removed the key on the first delete and now answers 612, which the
        // service reports as failure.
        assertEquals("文件删除失败", qiniuyunFileService.deleteFile(URL).get("msg"));
    }

    @Test
    void uploadOverridesOnlyWhenAsked() {
        // Override true succeeds even for a new key. False fails because the key exists: the stub
        // answers 614 for an insert-only scope. The final read through the proxy confirms the
        // third upload replaced the content.
        assertTrue(qiniuyunConfig.uploadMultipartFile(file("a.txt", "1"), "a.txt", true));
        assertFalse(qiniuyunConfig.uploadMultipartFile(file("a.txt", "2"), "a.txt", false));
        assertTrue(qiniuyunConfig.uploadMultipartFile(file("a.txt", "3"), "a.txt", true));
        assertArrayEquals(new byte[]{'3'}, FileUtil.getFileStream(qiniuyunConfig.getFileUrl("a.txt")));
    }

    @Test
    void uploadNeedsBothKeys() {
        String accessKey = qiniuyunConfigProperties.getAccessKey();
        // Restored in finally because the properties bean is shared with the other tests in the
        // same context.
        qiniuyunConfigProperties.setAccessKey(null);
        try {
            RuntimeException e = assertThrows(RuntimeException.class,
                    () -> qiniuyunConfig.uploadMultipartFile(file("a.txt", "1"), "a.txt", true));
            assertEquals("七牛云的 accessKey 和 secretKey 均不能为空！", e.getMessage());
        } finally {
            qiniuyunConfigProperties.setAccessKey(accessKey);
        }
    }
}
