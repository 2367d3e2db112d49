/*
 * Body of uploadPublicKey: a user id and that user's Base64 public key.
 */
package com.example.unlimitedpossibilities12.api;

public class PublicKeyRequest {
    private long userId;
    private String publicKey;

    public PublicKeyRequest(long userId, String publicKey) {
        this.userId = userId;
        this.publicKey = publicKey;
    }
}
