package app.text;

/** An edwards448 point prepared by CurveMath.precompute for addition: affine x, y as 28-bit limbs. */
public class PrecomputedPoint {
    public int[] x = new int[16];
    public int[] y = new int[16];
}
