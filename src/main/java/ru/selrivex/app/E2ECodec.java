/*
 * Seals and opens message bodies between two EC key holders. key derives one AES key from one
 * side's private key and the other side's public key, so a body sealed with A's private and B's
 * public key opens with B's private and A's public key. publicKey turns exported peer key bytes
 * into the PublicKey both methods take.
 */
package ru.selrivex.app;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * End-to-end message codec: ECDH on P-256, whose 32-byte secret is the AES-256-GCM key. raw is a
 * 12-byte IV, then the ciphertext with its 16-byte tag.
 */
final class E2ECodec {
    private static final int IV_BYTES = 12;

    private E2ECodec() {
    }

    /** An X.509 SubjectPublicKeyInfo, as WebCrypto exports "spki". */
    static PublicKey publicKey(byte[] spki) throws GeneralSecurityException {
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spki));
    }

    static byte[] decrypt(PrivateKey own, PublicKey peer, byte[] raw) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The first 12 bytes of raw are taken as the IV; the tag check in doFinal fails on any
        // changed byte, wrong key or wrong IV.
        cipher.init(Cipher.DECRYPT_MODE, key(own, peer), new GCMParameterSpec(128, raw, 0, IV_BYTES));
        return cipher.doFinal(raw, IV_BYTES, raw.length - IV_BYTES);
    }

    static byte[] encrypt(PrivateKey own, PublicKey peer, byte[] plain) throws GeneralSecurityException {
        byte[] iv = new byte[IV_BYTES];
        // A fresh random IV per message matters because the same key pair always derives the same
        // AES key.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(own, peer), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plain);
        // copyOf pads the IV out to the full length and the sealed bytes fill the rest, e.g. a
        // 5-byte body gives 12 + 5 + 16 = 33 bytes.
        byte[] raw = Arrays.copyOf(iv, IV_BYTES + sealed.length);
        System.arraycopy(sealed, 0, raw, IV_BYTES, sealed.length);
        return raw;
    }

    private static SecretKeySpec key(PrivateKey own, PublicKey peer) throws GeneralSecurityException {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(own);
        agreement.doPhase(peer, true);
        return new SecretKeySpec(agreement.generateSecret(), "AES");
    }
}
