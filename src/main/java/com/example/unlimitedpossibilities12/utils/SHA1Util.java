/*
 * Gives the SHA-1 fingerprint of the app's signing certificate, as colon-separated upper-case hex
 * (the form sign-in consoles ask for), or null when the package has no readable signature.
 */
package com.example.unlimitedpossibilities12.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

public class SHA1Util {

    public static String getSHA1(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return null;
            }
            Signature signature = info.signatures[0];
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest(signature.toByteArray());
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                if (i > 0) {
                    hex.append(':');
                }
                hex.append(String.format("%02X", digest[i]));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
