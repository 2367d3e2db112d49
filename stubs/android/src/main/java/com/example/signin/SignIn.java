/*
 * Stand-in for the Google sign-in service, which is not rebuilt here: signing in answers at once
 * with the account written in sign-in-account.properties on the class path.
 */
package com.example.signin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class SignIn {
    private static final String ACCOUNT_FILE = "sign-in-account.properties";

    private SignIn() {}

    /**
     * Returns the configured account, or throws when the settings file is missing.
     */
    public static Account signIn() throws IOException {
        InputStream in = SignIn.class.getClassLoader().getResourceAsStream(ACCOUNT_FILE);
        if (in == null) {
            throw new IOException("No account configured (" + ACCOUNT_FILE + ")");
        }
        Properties properties = new Properties();
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return new Account(properties.getProperty("email"), properties.getProperty("givenName"),
                properties.getProperty("familyName"), properties.getProperty("accessToken"));
    }

    /** The signed-in account: email, given and family name, and an access token. */
    public static final class Account {
        private final String email;
        private final String givenName;
        private final String familyName;
        private final String accessToken;

        Account(String email, String givenName, String familyName, String accessToken) {
            this.email = email;
            this.givenName = givenName;
            this.familyName = familyName;
            this.accessToken = accessToken;
        }

        public String getEmail() {
            return email;
        }

        public String getGivenName() {
            return givenName;
        }

        public String getFamilyName() {
            return familyName;
        }

        public String getAccessToken() {
            return accessToken;
        }
    }
}
