// Stand-in for the segmenter fork's keyword class org.ansj.a.a.b_2, used with ansj_seg terms.
package org.ansj.a.a;

public class b_2 implements Comparable<b_2> {
    public String a; // the word
    public double b; // its score (grows by c per further occurrence)
    public double c; // its weight: term weight x idf from the dictionary frequency
    public int d;    // how many times it occurred

    public b_2(String word, int frequency, double weight) {
        a = word;
        c = weight * Math.log(1 + 10000.0 / (Math.max(frequency, 0) + 1));
        b = c;
        d = 1;
    }

    @Override
    public int compareTo(b_2 o) { // highest score first, then by word
        int cmp = Double.compare(o.b, b);
        return cmp != 0 ? cmp : a.compareTo(o.a);
    }
}
