package segmentation;

/**
 * Hue, saturation and brightness of RGB values on the 0-255 scale, as
 * {@link java.awt.Color#RGBtoHSB} gives them, for non-integer values too.
 */
public class RGBtoHSB {

    /** @return H, S and B in 0..1 */
    public static double[] convert(double r, double g, double b) {
        double max = Math.max(r, Math.max(g, b));
        double min = Math.min(r, Math.min(g, b));
        double bri = max / 255.0;
        double sat = max != 0 ? (max - min) / max : 0;
        double hue = 0;
        if (sat != 0) {
            double rc = (max - r) / (max - min);
            double gc = (max - g) / (max - min);
            double bc = (max - b) / (max - min);
            if (r == max)
                hue = bc - gc;
            else if (g == max)
                hue = 2.0 + rc - bc;
            else
                hue = 4.0 + gc - rc;
            hue = hue / 6.0;
            if (hue < 0)
                hue = hue + 1.0;
        }
        return new double[] { hue, sat, bri };
    }
}
