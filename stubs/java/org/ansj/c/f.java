// Stand-in for the segmenter fork's term-nature holder (type of org.ansj.c.e.k), filled from ansj_seg.
package org.ansj.c;

public class f {
    public int d; // the word's frequency in the library's dictionary

    public f(int d) { this.d = d; }
}
