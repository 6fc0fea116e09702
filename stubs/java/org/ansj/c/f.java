// Stand-in for the segmenter fork's term natures (the type of org.ansj.c.e.k), filled from ansj_seg.
package org.ansj.c;

public class f {
    /** The word's frequency in the dictionary. */
    public int d;

    public f(int d) {
        this.d = d;
    }
}
