package app.text;

/** An edwards448 point for CurveMath: x, y, z as sixteen 28-bit limbs each. */
public class ProjectivePoint {
    public int[] x = new int[16];
    public int[] y = new int[16];
    public int[] z = new int[16];
}
