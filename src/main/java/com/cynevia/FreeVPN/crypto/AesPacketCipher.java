/*
 * Implements PacketCipher with AES in CBC mode and PKCS5 padding, using one key and one IV, fixed
 * at construction, for every packet.
 */
package com.cynevia.FreeVPN.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesPacketCipher implements PacketCipher {
    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    public AesPacketCipher(String key, String iv) {
        // The key is the UTF-8 bytes of the string, and AES accepts 16, 24 or 32 of them, so any
        // other byte length makes cipher.init throw on first use. The IV must be 16 bytes.
        this.key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
        this.iv = new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8));
    }

    private ByteBuffer run(int mode, ByteBuffer buffer, int length) throws GeneralSecurityException {
        // A new Cipher for each call means calls share no mutable state.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, key, iv);
        // Reads from the buffer's current position within its backing array, so the buffer must be
        // array-backed, and its position is not moved. Padding rounds up to the next multiple of
        // 16: encrypting 100 bytes gives 112, and decrypting those 112 gives back 100.
        return ByteBuffer.wrap(cipher.doFinal(buffer.array(), buffer.arrayOffset() + buffer.position(), length));
    }

    @Override
    public ByteBuffer encrypt(ByteBuffer buffer, int length) throws GeneralSecurityException {
        return run(Cipher.ENCRYPT_MODE, buffer, length);
    }

    @Override
    public ByteBuffer decrypt(ByteBuffer buffer, int length) throws GeneralSecurityException {
        return run(Cipher.DECRYPT_MODE, buffer, length);
    }
}
