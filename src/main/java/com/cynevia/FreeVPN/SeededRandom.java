/*
 * A Random with a fixed seed whose protected next method is widened to public.
 */
package com.cynevia.FreeVPN;

import java.util.Random;

public class SeededRandom extends Random {
    public SeededRandom(long seed) {
        super(seed);
    }

    @Override
    public int next(int bits) {
        return super.next(bits);
    }
}
