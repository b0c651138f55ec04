/*
 * A Spring Boot application that is also a REST controller, passing each request straight to the
 * injected QiniuyunFileService. POST /upload takes the multipart field "file", and POST /delete
 * takes the parameter "url". Both return the service's R result unchanged as the response body.
 */
package com.xr.qiniuyun.example;

import com.xr.common.utils.R;
import com.xr.qiniuyun.service.QiniuyunFileService;

import javax.annotation.Resource;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@SpringBootApplication
@RestController
public class ExampleApplication {

    @Resource
    private QiniuyunFileService qiniuyunFileService;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @PostMapping("/upload")
    public R upload(@RequestParam("file") MultipartFile file) {
        return qiniuyunFileService.uploadFile(file);
    }

    @PostMapping("/delete")
    public R delete(@RequestParam("url") String url) {
        return qiniuyunFileService.deleteFile(url);
    }

    /**
     * The handler returns void, so whatever the client receives is written by downloadFile itself;
     * the URL is passed on unchanged.
     */
    @GetMapping("/download")
    public void download(@RequestParam("url") String url) {
        qiniuyunFileService.downloadFile(url);
    }
}
