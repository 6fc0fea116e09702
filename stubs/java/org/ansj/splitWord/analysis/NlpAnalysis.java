// Stand-in for the segmenter fork's class org.ansj.splitWord.analysis.NlpAnalysis, handing the work
// to ansj_seg's ToAnalysis. It takes the place of the ansj_seg jar's class of the same name.
package org.ansj.splitWord.analysis;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.ansj.c.e;
import org.ansj.domain.Term;
import org.ansj.library.DicLibrary;
import org.nlpcn.commons.lang.tire.domain.Forest;

public class NlpAnalysis {
    public static boolean isInited;
    private final Forest userDictionary;
    private Forest ambiguityForest;

    public static void init(Context context) {
        // Loads the dictionaries shipped in the ansj_seg jar
        ToAnalysis.parse("初始化分词词典");
        isInited = true;
    }

    public NlpAnalysis(Forest userDictionary) {
        this.userDictionary = userDictionary;
    }

    public void setAmbiguityForest(Forest forest) {
        this.ambiguityForest = forest;
    }

    public List<e> parse(String text) {
        List<e> terms = new ArrayList<>();
        ToAnalysis analysis = new ToAnalysis();
        if (userDictionary != null) {
            Forest dic = DicLibrary.get();
            analysis.setForests(dic == null ? new Forest[]{userDictionary} : new Forest[]{dic, userDictionary});
        }
        if (ambiguityForest != null) {
            analysis.setAmbiguityForest(ambiguityForest);
        }
        for (Term t : analysis.parseStr(text)) {
            if (!t.getName().trim().isEmpty()) {
                terms.add(new e(t.getName(), t.termNatures().allFreq, t.getOffe(), t.getNatureStr()));
            }
        }
        return terms;
    }

    public List<String> parse_array(String text) {
        List<String> words = new ArrayList<>();
        for (e term : parse(text)) {
            words.add(term.a);
        }
        return words;
    }
}
