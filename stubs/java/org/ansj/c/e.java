// Stand-in for the segmenter fork's term class org.ansj.c.e, filled from ansj_seg's Term.
package org.ansj.c;

public class e {
    /** The word. */
    public String a;
    /** Its natures; k.d is its frequency in the dictionary. */
    public f k;
    /** Its offset in the text. */
    public int offset;
    /** Its part of speech, e.g. "n", "v", "w". */
    public String nature;

    public e(String word, int freq, int offset, String nature) {
        this.a = word;
        this.k = new f(freq);
        this.offset = offset;
        this.nature = nature;
    }
}
