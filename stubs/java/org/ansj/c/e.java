// Stand-in for the segmenter fork's term class org.ansj.c.e, filled from ansj_seg's org.ansj.domain.Term.
package org.ansj.c;

public class e {
    public String a;      // the word
    public f k;           // k.d: its dictionary frequency
    public int offset;    // character offset in the text
    public String nature; // ansj part of speech, e.g. "n", "v", "w"

    public e(String word, int freq, int offset, String nature) {
        this.a = word;
        this.k = new f(freq);
        this.offset = offset;
        this.nature = nature;
    }
}
