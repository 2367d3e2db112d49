/*
 * Reply of uploadFile and uploadEncryptedFile: the URL the stored file can be fetched from.
 */
package com.example.unlimitedpossibilities12.api;

public class FileUploadResponse {
    private String fileUrl;

    public String getFileUrl() {
        return fileUrl;
    }
}
