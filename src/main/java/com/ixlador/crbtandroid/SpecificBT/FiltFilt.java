/*
 * Filters a signal forward and then backward with the same IIR coefficients, so their phase shifts
 * cancel. doFiltfilt scales both coefficient sets by D[0] and pads each end of the signal by odd
 * reflection. It computes steady-state initial conditions once with steadyState. It then filters
 * the padded signal, reverses it, filters again with the same conditions, reverses back and drops
 * the padding.
 */
package com.ixlador.crbtandroid.SpecificBT;

// Zero-phase filtering, as MATLAB's filtfilt
public class FiltFilt {

    public static float[] doFiltfilt(float[] in, float[] N, float[] D) {
        // Both arrays get the longer length, and the shorter set's missing coefficients stay 0.
        int order = Math.max(N.length, D.length);
        double[] b = new double[order];
        double[] a = new double[order];
        for (int i = 0; i < N.length; i++)
            b[i] = N[i] / D[0];
        for (int i = 0; i < D.length; i++)
            a[i] = D[i] / D[0];

        // The padding is three times (length - 1). For example, 3 coefficients give pad 6, and
        // inputs of 6 samples or fewer are rejected.
        int pad = 3 * (order - 1);
        if (in.length <= pad)
            throw new IllegalArgumentException("The signal must be longer than " + pad + " samples");

        // odd reflection at both ends
        int len = in.length;
        double[] x = new double[len + 2 * pad];
        for (int i = 0; i < pad; i++) {
            // Each value is mirrored about the end value as 2*in[0] - in[pad-i]. With pad 3, the
            // front becomes reflections of in[3], in[2] and in[1].
            x[i] = 2 * in[0] - in[pad - i];
            x[pad + len + i] = 2 * in[len - 1] - in[len - 2 - i];
        }
        for (int i = 0; i < len; i++)
            x[pad + i] = in[i];

        // Both passes share zi, and filter scales it by the first sample of each pass.
        double[] zi = steadyState(b, a);
        double[] y = filter(b, a, x, zi);
        reverse(y);
        y = filter(b, a, y, zi);
        reverse(y);

        float[] out = new float[len];
        for (int i = 0; i < len; i++)
            out[i] = (float) y[pad + i];
        return out;
    }

    // initial conditions for the step response's steady state
    private static double[] steadyState(double[] b, double[] a) {
        // There is one state value fewer than coefficients, so a single coefficient leaves no
        // state and zeros are returned.
        int n = b.length - 1;
        double[] zi = new double[n];
        if (n == 0)
            return zi;

        double aSum = 0, bSum = 0;
        for (int i = 0; i <= n; i++)
            aSum += a[i];
        for (int i = 1; i <= n; i++)
            bSum += b[i] - a[i] * b[0];
        // zi[0] is the state that stays constant under a unit step input. Example: b = {0.5, 0.5}
        // and a = {1, 0} give bSum 0.5, aSum 1 and zi = {0.5}, so a step of 1 outputs 1 from the
        // first sample. If aSum is 0, the result is infinite or NaN.
        zi[0] = bSum / aSum;

        double aPartial = 1, bPartial = 0;
        // Each later state follows from the first: zi[k] = (1 + a[1..k] summed) * zi[0] - (b[j] -
        // a[j]*b[0]) summed for j = 1..k.
        for (int k = 1; k < n; k++) {
            aPartial += a[k];
            bPartial += b[k] - a[k] * b[0];
            zi[k] = aPartial * zi[0] - bPartial;
        }
        return zi;
    }

    // direct form II transposed, the state scaled by the first sample
    private static double[] filter(double[] b, double[] a, double[] x, double[] zi) {
        int n = zi.length;
        // The extra last slot stays 0, so the last state reads z[n] as zero without a bounds
        // check.
        double[] z = new double[n + 1];
        for (int i = 0; i < n; i++)
            z[i] = zi[i] * x[0];

        double[] y = new double[x.length];
        for (int t = 0; t < x.length; t++) {
            // The output is b[0]*x[t] plus the first state. The states are then updated in
            // increasing index order, so each z[i+1] still holds the previous step's value.
            y[t] = b[0] * x[t] + z[0];
            for (int i = 0; i < n; i++)
                z[i] = b[i + 1] * x[t] + z[i + 1] - a[i + 1] * y[t];
        }
        return y;
    }

    private static void reverse(double[] v) {
        for (int i = 0, j = v.length - 1; i < j; i++, j--) {
            double t = v[i];
            v[i] = v[j];
            v[j] = t;
        }
    }
}
