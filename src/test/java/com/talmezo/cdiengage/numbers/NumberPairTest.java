/*
 * Checks that NumberPair.getNumberPair turns a seed into the same two 128-character strings on
 * every call, and that a NumberProvider opened with that pair gives its output in 8-byte blocks.
 */
package com.talmezo.cdiengage.numbers;

import android.util.Pair;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class NumberPairTest {

    @Test
    public void sameSeedGivesSamePairAndAnotherSeedAnother() {
        Pair<String, String> first = NumberPair.getNumberPair(7);
        Pair<String, String> again = NumberPair.getNumberPair(7);
        Pair<String, String> other = NumberPair.getNumberPair(8);

        assertEquals(128, first.first.length());
        assertEquals(128, first.second.length());
        assertEquals(first.first, again.first);
        assertEquals(first.second, again.second);
        // Both halves differ for seed 8, so each one depends on the seed.
        assertNotEquals(first.first, other.first);
        assertNotEquals(first.second, other.second);
    }

    @Test
    public void aPairOpensTheProviderWhichEncryptsInBlocks() throws Exception {
        NumberProvider provider = new NumberProvider();
        provider.open(NumberPair.getNumberPair(7));

        // Of the ten input bytes, update returns one full 8-byte block; finish returns the two
        // left over, padded to a whole block.
        assertEquals(8, provider.update("ten bytes!".getBytes()).length);
        assertEquals(8, provider.finish().length);
    }
}
