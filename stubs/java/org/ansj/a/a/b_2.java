// Stand-in for the segmenter fork's keyword class org.ansj.a.a.b_2.
package org.ansj.a.a;

public class b_2 implements Comparable<b_2> {
    /** The word. */
    public String a;
    /** Its score, which grows by c at each further occurrence. */
    public double b;
    /** Its weight: the term's weight times an idf from the dictionary frequency. */
    public double c;
    /** How many times it occurred. */
    public int d;

    public b_2(String word, int frequency, double weight) {
        a = word;
        c = weight * Math.log(1 + 10000.0 / (Math.max(frequency, 0) + 1));
        b = c;
        d = 1;
    }

    /** Highest score first, then by word. */
    @Override
    public int compareTo(b_2 o) {
        int cmp = Double.compare(o.b, b);
        return cmp != 0 ? cmp : a.compareTo(o.a);
    }
}
