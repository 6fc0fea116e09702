// Stand-in for the segmenter fork's user-dictionary recognition org.ansj.f.b_2, on nlp-lang forests.
package org.ansj.f;

import java.util.ArrayList;
import java.util.List;

import org.ansj.c.e;
import org.nlpcn.commons.lang.tire.domain.Forest;
import org.nlpcn.commons.lang.tire.domain.SmartForest;

public class b_2 {
    /** Joins adjacent terms whose joined text is a word of one of the forests (longest match). */
    public static List<e> a(List<e> terms, Forest... forests) {
        if (forests.length == 0) {
            return terms;
        }
        List<e> out = new ArrayList<>();
        for (int i = 0, end; i < terms.size(); i = end) {
            StringBuilder joined = new StringBuilder(terms.get(i).a);
            String[] params = null;
            end = i + 1;
            for (int j = i + 1; j < terms.size(); j++) {
                joined.append(terms.get(j).a);
                // 0: no word starts so, 1: the start of a word only, more: a whole word
                int status = 0;
                String[] found = null;
                for (Forest forest : forests) {
                    SmartForest<String[]> branch = forest == null ? null : forest.getBranch(joined.toString());
                    if (branch != null && branch.getStatus() > status) {
                        status = branch.getStatus();
                        found = branch.getParam();
                    }
                }
                if (status == 0) {
                    break;
                }
                if (status > 1) {
                    end = j + 1;
                    params = found == null ? new String[0] : found;
                }
            }
            if (params == null) {
                out.add(terms.get(i));
                continue;
            }
            StringBuilder word = new StringBuilder();
            for (int k = i; k < end; k++) {
                word.append(terms.get(k).a);
            }
            int freq = params.length > 1 && params[1].matches("\\d+") ? Integer.parseInt(params[1]) : 1000;
            out.add(new e(word.toString(), freq, terms.get(i).offset, params.length > 0 ? params[0] : "userDefine"));
        }
        return out;
    }
}
