/*
 * Tests GCSegmenter, which labels a probability image with islets as 0 and background as 255. On a
 * noisy two-disc image its result must match the discs to within a pixel. On tiny random images
 * its labelling must reach the minimum of an energy that is computed here by brute force. The
 * energy's 0.5, pairwise weight and 40 follow the constructor arguments.
 */
package segmentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import java.util.Random;
import org.junit.jupiter.api.Test;

class GCSegmenterTest {

    /** Two noisy discs: islets (0) at the discs up to 1 px, noise removed. */
    @Test
    void discsSurviveNoiseIsRemoved() {
        final int w = 100, h = 80;
        final ByteProcessor prob = new ByteProcessor(w, h);
        final Random rnd = new Random(3);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                prob.set(x, y, inDiscs(x, y, 0) ? 200 + rnd.nextInt(56) : rnd.nextInt(60));
        for (int k = 0; k < 30; k++) prob.set(rnd.nextInt(w), rnd.nextInt(h), 255); // bright pixels
        prob.set(25, 30, 0); prob.set(65, 40, 0); prob.set(70, 45, 10); // dark, inside
        final ImagePlus out = new GCSegmenter(0.5f, 100f, 40f).apply(new ImagePlus("p", prob), null);
        assertTrue("p".equals(out.getTitle()) && out.getProcessor() instanceof ByteProcessor);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                final int v = out.getProcessor().get(x, y);
                // A 0 pixel must lie in a disc grown by 1 px; the next check requires every pixel
                // of the discs shrunk by 1 px to be 0.
                assertTrue(v == 255 || v == 0 && inDiscs(x, y, 1), "islet at " + x + "," + y);
                assertTrue(v == 0 || !inDiscs(x, y, -1), "background at " + x + "," + y);
            }
    }

    private static boolean inDiscs(int x, int y, int grow) {
        return Math.hypot(x - 25, y - 30) <= 10 + grow || Math.hypot(x - 65, y - 40) <= 20 + grow;
    }

    /** Minimal energy: brute force over all labellings of 4x3 images. */
    @Test
    void cutIsMinimal() {
        final Random rnd = new Random(7);
        for (int trial = 0; trial < 40; trial++) {
            final int w = 4, h = 3, n = w * h;
            // Trials take the strong (100) and weak (25) pairwise weight two at a time, and even
            // trials have no edge image.
            final float pw = trial % 4 < 2 ? 100f : 25f;
            final FloatProcessor fp = new FloatProcessor(w, h);
            final ByteProcessor ep = trial % 2 == 0 ? null : new ByteProcessor(w, h);
            for (int i = 0; i < n; i++) fp.setf(i, rnd.nextFloat());
            for (int i = 0; ep != null && i < n; i++) ep.set(i, rnd.nextInt(256));
            final GCSegmenter gc = new GCSegmenter(0.5f, pw, 40f);
            final ImagePlus out = gc.apply(new ImagePlus("p", fp), ep == null ? null : new ImagePlus("e", ep));
            final boolean[] lab = new boolean[n]; // true = islet
            for (int i = 0; i < n; i++) lab[i] = out.getProcessor().get(i) == 0;
            final double e = energy(lab, fp, ep, pw, w, h);
            double min = Double.MAX_VALUE;
            // Each trial tries 2^12 = 4096 labellings, with each bit of l giving the label of one
            // pixel.
            for (int l = 0; l < (1 << n); l++) {
                for (int i = 0; i < n; i++) lab[i] = ((l >> i) & 1) == 1;
                min = Math.min(min, energy(lab, fp, ep, pw, w, h));
            }
            assertEquals(min, e, 1e-3);
        }
    }

    /** Data term 0.5 * (255 - v) or 0.5 * v, Potts pw / (1 + 40 e) over 4-neighbours. */
    private static double energy(boolean[] lab, ImageProcessor fp, ImageProcessor ep, float pw, int w, int h) {
        double e = 0;
        for (int i = 0; i < w * h; i++) {
            final double v = 255.0 * fp.getf(i);
            e += lab[i] ? 0.5 * (255 - v) : 0.5 * v;
            // Only the right and lower neighbours are taken (−1 at the last column or row), so
            // each pair is counted once.
            for (int j : new int[] {i % w < w - 1 ? i + 1 : -1, i + w < w * h ? i + w : -1})
                if (j >= 0 && lab[i] != lab[j])
                    e += pw / (1 + 40 * (ep == null ? 0 : Math.max(ep.get(i), ep.get(j)) / 255.0));
        }
        return e;
    }
}
