/*
 * Reply of getFileMetadata for an encrypted file message: where the file is, and the nonce and
 * public key id needed to decrypt it.
 */
package com.example.unlimitedpossibilities12.api;

public class FileMetadata {
    private String fileUrl;
    private String nonce;
    private Long publicKeyId;

    public String getFileUrl() {
        return fileUrl;
    }

    public String getNonce() {
        return nonce;
    }

    public Long getPublicKeyId() {
        return publicKeyId;
    }
}
