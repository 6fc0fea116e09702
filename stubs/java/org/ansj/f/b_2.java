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
        if (forests == null || forests.length == 0) return terms;
        List<e> out = new ArrayList<>();
        for (int i = 0, end; i < terms.size(); i = end) {
            StringBuilder sb = new StringBuilder(terms.get(i).a);
            String[] params = null;
            end = i + 1;
            for (int j = i + 1; j < terms.size(); j++) {
                sb.append(terms.get(j).a);
                int status = 0; // 0: no word starts so, 1: prefix only, >1: a whole word
                String[] p = null;
                for (Forest forest : forests) {
                    SmartForest<String[]> br = forest == null ? null : forest.getBranch(sb.toString());
                    if (br != null && br.getStatus() > status) { status = br.getStatus(); p = br.getParam(); }
                }
                if (status == 0) break;
                if (status > 1) { end = j + 1; params = p == null ? new String[0] : p; }
            }
            if (params == null) { out.add(terms.get(i)); continue; }
            StringBuilder word = new StringBuilder();
            for (int k = i; k < end; k++) word.append(terms.get(k).a);
            int freq = 1000;
            try { if (params.length > 1) freq = Integer.parseInt(params[1]); } catch (NumberFormatException ignored) { }
            out.add(new e(word.toString(), freq, terms.get(i).offset, params.length > 0 ? params[0] : "userDefine"));
        }
        return out;
    }
}
