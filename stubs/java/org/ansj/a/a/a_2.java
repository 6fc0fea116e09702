// Stand-in for the segmenter fork's keyword computer org.ansj.a.a.a_2, segmenting with ansj_seg.
package org.ansj.a.a;

import org.ansj.c.e;
import org.ansj.splitWord.analysis.NlpAnalysis;
import org.nlpcn.commons.lang.tire.domain.Forest;

public class a_2 {
    /** Segments the texts. */
    public NlpAnalysis a;
    /** The user dictionary, or null. */
    public Forest b;
    /** How many keywords to keep. */
    public int c = 10;

    public a_2(Forest segmentForest, Forest ambiguityForest) {
        a = new NlpAnalysis(segmentForest);
        a.setAmbiguityForest(ambiguityForest);
        b = segmentForest;
    }

    /** 0 for a term that can be no keyword, else more for content words early in the text. */
    public static double a(e term, int textLength) {
        if (term.a.trim().length() < 2 || !term.a.codePoints().anyMatch(Character::isLetter)) {
            return 0;
        }
        double score = posScore(term.nature);
        if (score == 0 || textLength <= 0) {
            return score;
        }
        return textLength * score / (textLength + Math.max(term.offset, 0));
    }

    private static double posScore(String n) {
        if (n == null || n.equals("null") || n.equals("vshi") || n.equals("vyou")) {
            return 0;
        }
        if (n.startsWith("nr") || n.startsWith("ns") || n.startsWith("nt") || n.equals("nz") || n.equals("nw")
                || n.equals("kw") || n.equals("userDefine")) {
            return 1.5;
        }
        if (n.startsWith("n") || n.equals("vn")) {
            return 1.0;
        }
        if (n.startsWith("v")) {
            return 0.6;
        }
        if (n.startsWith("a") || n.equals("en") || n.equals("b") || n.equals("l") || n.equals("i") || n.equals("j")) {
            return 0.3;
        }
        return 0;
    }
}
