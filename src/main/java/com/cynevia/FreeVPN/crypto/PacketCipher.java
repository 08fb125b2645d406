package com.cynevia.FreeVPN.crypto;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

/**
 * Each call takes length bytes from the buffer's position and gives a new array-backed buffer at
 * position 0 whose limit is the result's length.
 */
public interface PacketCipher {
    /**
     * length must not exceed the buffer's remaining bytes.
     */
    ByteBuffer encrypt(ByteBuffer buffer, int length) throws GeneralSecurityException;

    ByteBuffer decrypt(ByteBuffer buffer, int length) throws GeneralSecurityException;
}
