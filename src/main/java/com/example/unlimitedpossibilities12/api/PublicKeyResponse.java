/*
 * Reply of getPublicKey and getPublicKeyById: the Base64 public key.
 */
package com.example.unlimitedpossibilities12.api;

public class PublicKeyResponse {
    private String publicKey;

    public String getPublicKey() {
        return publicKey;
    }
}
