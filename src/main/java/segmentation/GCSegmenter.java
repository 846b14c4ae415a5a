package segmentation;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

/**
 * Binary graph-cut segmentation of an islet probability map.
 *
 * The energy minimised over all islet/background labellings is
 * <pre>
 *   E = sum_p D_p(label_p) + sum_(p,q) w_pq [label_p != label_q]
 * </pre>
 * with the data term D_p(islet) = dataWeight * (255 - v_p),
 * D_p(background) = dataWeight * v_p (v_p = islet probability on the
 * 0-255 scale) and a Potts term over 4-neighbours, weakened across strong
 * edges: w_pq = pottsWeight / (1 + edgeWeight * max(e_p, e_q) / 255).
 *
 * The minimum is found exactly with an s-t minimum cut, computed by the
 * Boykov-Kolmogorov max-flow algorithm on plain arrays (two search trees,
 * growth / augmentation / adoption, FIFO queues, distance and timestamp
 * heuristic). The image is padded with a one pixel border of isolated
 * nodes, so that no bounds checks are needed on the grid.
 */
public class GCSegmenter {

    // parent codes; 0..3 are the directions of the arc towards the parent
    private static final byte TERMINAL = 4;
    private static final byte ORPHAN = 5;
    private static final byte NONE = 6; // free node
    private static final int INFINITE_D = Integer.MAX_VALUE;

    private final float dataWeight;
    private final float pottsWeight;
    private final float edgeWeight;

    // padded grid
    private int gw;
    private int nNodes;
    private int[] offset; // neighbour offsets: right, left, down, up

    // residual capacities: rc[4*p+d] from p to its neighbour in direction d
    private float[] rc;
    // terminal residual: > 0 from the source to p, < 0 from p to the sink
    private float[] tr;

    private byte[] parent;
    private boolean[] sink; // tree of a non free node
    private int[] ts;       // timestamp of the distance
    private int[] dist;     // distance to the terminal
    private int time;

    private boolean[] active;
    private int[] activeQ;
    private int activeHead, activeCount;
    private int[] orphanQ;
    private int orphanHead, orphanCount;

    /**
     * Creates a segmenter with the given energy weights.
     *
     * @param dataWeight weight of the data (probability) term.
     * @param pottsWeight cost of two 4-neighbours with different labels.
     * @param edgeWeight how strongly edges weaken the Potts term.
     */
    public GCSegmenter(float dataWeight, float pottsWeight, float edgeWeight) {
        this.dataWeight = dataWeight;
        this.pottsWeight = pottsWeight;
        this.edgeWeight = edgeWeight;
    }

    /**
     * Segments the islets of a probability map.
     *
     * @param image float stack whose first slice is the islet probability
     *              (0..1), or an 8-bit probability map (bright = islet).
     * @param edges 8-bit edge strength image of the same size, or null.
     * @return a new 8-bit image with the title of {@code image}: islets 0,
     *         background 255.
     */
    public ImagePlus apply(ImagePlus image, ImagePlus edges) {
        final ImageProcessor ip = image.getStack().getProcessor(1);
        final int w = ip.getWidth();
        final int h = ip.getHeight();
        ImageProcessor ipEdges = null;
        if (edges != null) {
            ipEdges = edges.getProcessor();
            if (ipEdges.getWidth() != w || ipEdges.getHeight() != h)
                throw new IllegalArgumentException(
                        "Edge image size differs from the image size");
        }

        buildGraph(ip, ipEdges, w, h);
        maxFlow();

        // islets = source tree
        final byte[] out = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                final int p = (y + 1) * gw + x + 1;
                out[y * w + x] = (parent[p] != NONE && !sink[p])
                                 ? (byte) 0 : (byte) 255;
            }
        }
        releaseGraph();
        return new ImagePlus(image.getTitle(), new ByteProcessor(w, h, out));
    }

    /** Sets the terminal and neighbour capacities of the padded grid. */
    private void buildGraph(ImageProcessor ip, ImageProcessor ipEdges, int w, int h) {
        gw = w + 2;
        nNodes = gw * (h + 2);
        offset = new int[] {1, -1, gw, -gw};
        rc = new float[4 * nNodes];
        tr = new float[nNodes];

        final boolean isFloat = ip instanceof FloatProcessor;
        final float edgeScale = edgeWeight / 255f;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                final int i = y * w + x;
                final int p = (y + 1) * gw + x + 1;
                float v = isFloat ? ip.getf(i) * 255f : ip.getf(i);
                if (!(v > 0f)) // also NaN
                    v = 0f;
                else if (v > 255f)
                    v = 255f;
                tr[p] = dataWeight * (2f * v - 255f);

                // arcs to the right and down neighbours, both directions
                final float e = ipEdges == null ? 0f : ipEdges.getf(i);
                if (x + 1 < w) {
                    float wt = pottsWeight;
                    if (ipEdges != null)
                        wt /= 1f + edgeScale * Math.max(e, ipEdges.getf(i + 1));
                    rc[4 * p] = wt;           // right
                    rc[4 * (p + 1) + 1] = wt; // left of the neighbour
                }
                if (y + 1 < h) {
                    float wt = pottsWeight;
                    if (ipEdges != null)
                        wt /= 1f + edgeScale * Math.max(e, ipEdges.getf(i + w));
                    rc[4 * p + 2] = wt;        // down
                    rc[4 * (p + gw) + 3] = wt; // up of the neighbour
                }
            }
        }
    }

    /** Frees the work arrays except the labels. */
    private void releaseGraph() {
        rc = null;
        tr = null;
        ts = null;
        dist = null;
        active = null;
        activeQ = null;
        orphanQ = null;
        parent = null;
        sink = null;
    }

    /** Boykov-Kolmogorov max-flow; afterwards the trees give the cut. */
    private void maxFlow() {
        parent = new byte[nNodes];
        sink = new boolean[nNodes];
        ts = new int[nNodes];
        dist = new int[nNodes];
        active = new boolean[nNodes];
        activeQ = new int[nNodes];
        orphanQ = new int[nNodes];
        activeHead = activeCount = orphanHead = orphanCount = 0;
        time = 0;

        pushShortPaths();
        for (int p = 0; p < nNodes; p++) {
            if (tr[p] != 0f) {
                parent[p] = TERMINAL;
                sink[p] = tr[p] < 0f;
                dist[p] = 1;
                setActive(p);
            } else {
                parent[p] = NONE;
            }
        }

        int current = -1;
        while (true) {
            int i = current;
            if (i >= 0) {
                active[i] = false;
                if (parent[i] == NONE)
                    i = -1;
            }
            if (i < 0) {
                i = nextActive();
                if (i < 0)
                    break;
            }

            // growth: look for an arc (from, dir) from source to sink tree
            int from = -1;
            int dir = -1;
            // in the sink tree the residual arc runs from the neighbour to i
            final boolean inSink = sink[i];
            for (int d = 0; d < 4; d++) {
                final int j = i + offset[d];
                if ((inSink ? rc[4 * j + (d ^ 1)] : rc[4 * i + d]) > 0f) {
                    if (parent[j] == NONE) {
                        sink[j] = inSink;
                        parent[j] = (byte) (d ^ 1);
                        ts[j] = ts[i];
                        dist[j] = dist[i] + 1;
                        setActive(j);
                    } else if (sink[j] != inSink) {
                        from = inSink ? j : i;
                        dir = inSink ? d ^ 1 : d;
                        break;
                    } else if (ts[j] <= ts[i] && dist[j] > dist[i]) {
                        parent[j] = (byte) (d ^ 1);
                        ts[j] = ts[i];
                        dist[j] = dist[i] + 1;
                    }
                }
            }

            time++;
            if (from >= 0) {
                // keep i as the current active node
                active[i] = true;
                current = i;
                augment(from, dir);
                while (orphanCount > 0) {
                    final int o = orphanQ[orphanHead];
                    orphanHead = orphanHead + 1 == nNodes ? 0 : orphanHead + 1;
                    orphanCount--;
                    processOrphan(o, sink[o]);
                }
            } else {
                current = -1;
            }
        }
    }

    /**
     * Saturates the paths source - p - q - sink between neighbours p and q
     * before the search trees are built (fewer augmentations later).
     */
    private void pushShortPaths() {
        for (int p = 0; p < nNodes; p++) {
            for (int d = 0; d < 4 && tr[p] > 0f; d++) {
                final int q = p + offset[d];
                if (tr[q] < 0f && rc[4 * p + d] > 0f) {
                    final float b = Math.min(Math.min(tr[p], -tr[q]), rc[4 * p + d]);
                    tr[p] -= b;
                    tr[q] += b;
                    rc[4 * p + d] -= b;
                    rc[4 * q + (d ^ 1)] += b;
                }
            }
        }
    }

    /** Pushes the bottleneck flow along the path through arc (s, d). */
    private void augment(int s, int d) {
        final int t = s + offset[d];
        float b = rc[4 * s + d];

        // bottleneck on the source side
        int i = s;
        while (parent[i] != TERMINAL) {
            final int pd = parent[i];
            final int pj = i + offset[pd];
            b = Math.min(b, rc[4 * pj + (pd ^ 1)]);
            i = pj;
        }
        b = Math.min(b, tr[i]);
        // bottleneck on the sink side
        i = t;
        while (parent[i] != TERMINAL) {
            final int pd = parent[i];
            b = Math.min(b, rc[4 * i + pd]);
            i += offset[pd];
        }
        b = Math.min(b, -tr[i]);

        rc[4 * t + (d ^ 1)] += b;
        rc[4 * s + d] -= b;

        i = s;
        while (parent[i] != TERMINAL) {
            final int pd = parent[i];
            final int pj = i + offset[pd];
            rc[4 * i + pd] += b;
            rc[4 * pj + (pd ^ 1)] -= b;
            if (rc[4 * pj + (pd ^ 1)] <= 0f)
                setOrphan(i);
            i = pj;
        }
        tr[i] -= b;
        if (tr[i] <= 0f)
            setOrphan(i);

        i = t;
        while (parent[i] != TERMINAL) {
            final int pd = parent[i];
            final int pj = i + offset[pd];
            rc[4 * pj + (pd ^ 1)] += b;
            rc[4 * i + pd] -= b;
            if (rc[4 * i + pd] <= 0f)
                setOrphan(i);
            i = pj;
        }
        tr[i] += b;
        if (tr[i] >= 0f)
            setOrphan(i);

    }

    /**
     * Length of the path from j to the terminal of its tree, or INFINITE_D
     * if it leads to an orphan; marks the visited nodes with the timestamp.
     */
    private int originDistance(int j0) {
        int j = j0;
        int d = 0;
        while (true) {
            if (ts[j] == time) {
                d += dist[j];
                break;
            }
            final byte a = parent[j];
            d++;
            if (a == TERMINAL) {
                ts[j] = time;
                dist[j] = 1;
                break;
            }
            if (a == ORPHAN)
                return INFINITE_D;
            j += offset[a];
        }
        // set marks along the path
        int dd = d;
        for (j = j0; ts[j] != time; j += offset[parent[j]]) {
            ts[j] = time;
            dist[j] = dd--;
        }
        return d;
    }

    /**
     * Looks for a new parent of an orphan in its tree, or frees it. In the
     * source tree the residual arc runs from the neighbour to the orphan, in
     * the sink tree from the orphan to the neighbour.
     */
    private void processOrphan(int i, boolean inSink) {
        int dMin = INFINITE_D;
        int aMin = -1;
        for (int d = 0; d < 4; d++) {
            final int j = i + offset[d];
            final float r = inSink ? rc[4 * i + d] : rc[4 * j + (d ^ 1)];
            if (r > 0f && sink[j] == inSink && parent[j] != NONE) {
                final int dj = originDistance(j);
                if (dj < dMin) {
                    dMin = dj;
                    aMin = d;
                }
            }
        }
        if (aMin >= 0) {
            parent[i] = (byte) aMin;
            ts[i] = time;
            dist[i] = dMin + 1;
            return;
        }
        // no parent found: free i, reactivate / orphan its neighbours
        parent[i] = NONE;
        for (int d = 0; d < 4; d++) {
            final int j = i + offset[d];
            final byte a = parent[j];
            if (sink[j] == inSink && a != NONE) {
                if ((inSink ? rc[4 * i + d] : rc[4 * j + (d ^ 1)]) > 0f)
                    setActive(j);
                if (a < TERMINAL && a == (d ^ 1))
                    setOrphan(j);
            }
        }
    }

    /** Appends p to the active queue unless it is already there. */
    private void setActive(int p) {
        if (!active[p]) {
            active[p] = true;
            int tail = activeHead + activeCount;
            if (tail >= nNodes)
                tail -= nNodes;
            activeQ[tail] = p;
            activeCount++;
        }
    }

    /** Pops the next active node that is still in a tree, or -1. */
    private int nextActive() {
        while (activeCount > 0) {
            final int p = activeQ[activeHead];
            activeHead = activeHead + 1 == nNodes ? 0 : activeHead + 1;
            activeCount--;
            active[p] = false;
            if (parent[p] != NONE)
                return p;
        }
        return -1;
    }

    /** Marks p as an orphan and appends it to the orphan queue. */
    private void setOrphan(int p) {
        parent[p] = ORPHAN;
        int tail = orphanHead + orphanCount;
        if (tail >= nNodes)
            tail -= nNodes;
        orphanQ[tail] = p;
        orphanCount++;
    }
}
