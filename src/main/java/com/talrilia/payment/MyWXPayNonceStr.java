/*
 * Builds a 32-character random string from digits and ASCII letters, with each character drawn by
 * SecureRandom.
 */
package com.talrilia.payment;

import java.security.SecureRandom;
import java.util.Random;

public class MyWXPayNonceStr {
    private String dataStr = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    
    public String nonceStr() {
        Random rnd = new SecureRandom();
        String nonceStr = "";
        // Each of the 32 picks is uniform over the 62 characters.
        for (int i = 1; i <= 32; i++) {
            nonceStr += dataStr.charAt(rnd.nextInt(dataStr.length()));
        }
        return nonceStr;
    }
}
