/*
 * Compares FiltFilt.doFiltfilt with scipy's filtfilt output for b [0.5, 0.5] and a [2.0, -0.5,
 * 0.1], whose first denominator coefficient is not 1 and which is longer than the numerator. It
 * also checks that a 6-sample signal, no longer than the padding of 6, throws
 * IllegalArgumentException.
 */
package com.ixlador.crbtandroid.SpecificBT;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class FiltFiltTest {

    private static final float[] X = {0.0f, 0.7442f, 1.1854f, 1.1632f, 0.735f, 0.1492f, -0.2716f, -0.2825f, 0.1687f, 0.9168f, 1.657f, 2.0882f};

    @Test
    public void normalisesTheDenominatorAndPadsTheShorterCoefficients() {
        // scipy.signal.filtfilt([0.5, 0.5], [2.0, -0.5, 0.1], x, padlen=6)
        float[] expected = {0.000001f, 0.247912f, 0.397600f, 0.397036f, 0.264853f, 0.081592f, -0.048179f, -0.045154f, 0.107040f, 0.354336f, 0.606062f, 0.815717f};
        assertArrayEquals(expected, FiltFilt.doFiltfilt(X, new float[]{0.5f, 0.5f}, new float[]{2.0f, -0.5f, 0.1f}), 1e-5f);
    }

    @Test(expected = IllegalArgumentException.class)
    public void aSignalNoLongerThanThePaddingIsRefused() {
        FiltFilt.doFiltfilt(new float[6], new float[]{0.5f, 0.5f}, new float[]{2.0f, -0.5f, 0.1f});
    }
}
