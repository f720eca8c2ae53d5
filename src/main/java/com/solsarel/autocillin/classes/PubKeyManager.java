/*
 * Checks a TLS server's certificate chain in two stages. First, every X509 trust manager built
 * from the platform's default trust store must accept the chain. Then the leaf certificate's
 * public key, rendered as hex, must equal one of the pins given at construction. Both constructors
 * lowercase the pins so they match the lowercase hex that checkServerTrusted produces.
 */
package com.solsarel.autocillin.classes;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class PubKeyManager implements X509TrustManager {
    private String [] publicKeys;

    public PubKeyManager(String publicKey) {
        this.publicKeys = new String [] {
                publicKey.toLowerCase(),
        };
    }

    /**
     * Lowercases the given array in place and keeps that same array rather than a copy, so the
     * caller's array also holds the lowercase strings afterwards.
     */
    public PubKeyManager(String [] publicKeys) {
        this.publicKeys = publicKeys;

        for (int i = 0; i < this.publicKeys.length; i++) {
            this.publicKeys[i] = this.publicKeys[i].toLowerCase();
        }
    }

    public void checkClientTrusted(X509Certificate[] chain,
                                   String authType) throws CertificateException {
    }

    public void checkServerTrusted(X509Certificate[] chain,
                                   String authType) throws CertificateException {
        // A null or empty chain ends with IllegalArgumentException rather than
        // CertificateException.
        if (chain == null) {
            throw new IllegalArgumentException("checkServerTrusted:X509Certificate array is null");
        }

        if (!(chain.length > 0)) {
            throw new IllegalArgumentException("checkServerTrusted:X509Certificate is empty");
        }

        // Perform customary SSL/TLS checks
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
            // A null KeyStore makes the factory use the platform's default trusted CAs. A
            // rejection by any manager, or any other failure here such as a failed cast, is
            // rethrown below as CertificateException.
            tmf.init((KeyStore)null);

            for (TrustManager trustManager : tmf.getTrustManagers()) {
                ((X509TrustManager)trustManager).checkServerTrusted(chain, authType);
            }
        } catch (Exception e) {
            throw new CertificateException(e.toString());
        }

        // Pin the leaf certificate's public key against the known keys
        PublicKey pubkey = chain[0].getPublicKey();
        // Signum 1 reads the encoded key bytes as an unsigned number, and toString(16) gives
        // lowercase hex with no leading zeros. For example, bytes 0x0A 0xFF become 2815 and then
        // "aff", so a pin must be written in that same form.
        String encoded = new BigInteger(1 /* positive */, pubkey.getEncoded()).toString(16);
        // Only chain[0] is pinned; intermediate and root keys are never compared.
        if (!Arrays.asList(publicKeys).contains(encoded)) {
            throw new CertificateException("Not trusted");
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
