/*
 * Body of loginUser: the user name and password typed into the login dialog.
 */
package com.example.unlimitedpossibilities12.api;

public class LoginRequest {
    private String username;
    private String password;

    public LoginRequest(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
