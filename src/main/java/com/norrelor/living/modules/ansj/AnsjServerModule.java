/*
 * Exposes ansj text segmentation to React Native under the name "AnsjServer". One method returns
 * space-separated keywords and the other returns the segmented words. Both resolve an empty string
 * while NlpAnalysis is not initialised.
 */
package com.norrelor.living.modules.ansj;

import android.text.TextUtils;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.norrelor.app.modules.ansj.AnsjModels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.ansj.c.e;
import org.ansj.f.b_2;
import org.ansj.splitWord.analysis.NlpAnalysis;

public class AnsjServerModule extends ReactContextBaseJavaModule {

  public AnsjServerModule(ReactApplicationContext reactContext) { super(reactContext); }

  @Override
  public String getName() {
    return "AnsjServer";
  }

  @ReactMethod
  public void computeArticleTfidStr(String str, Promise promise) {
    String result;
    // Resolves "" instead of failing while the models are not loaded.
    if (NlpAnalysis.isInited) {
      org.ansj.a.a.a_2 computer = AnsjModels.model;
      Map<String, org.ansj.a.a.b_2> keywordMap = new HashMap<>();
      List<e> terms = computer.a.parse(str);
      // Weigh each term; repeated terms add to the weight of their keyword
      for (e term : computer.b == null ? b_2.a(terms) : b_2.a(terms, computer.b)) {
        // The weight depends on the term and the input length; terms with a weight of 0 are
        // skipped entirely.
        double weight = org.ansj.a.a.a_2.a(term, str.length());
        if (weight != 0.0) {
          org.ansj.a.a.b_2 keyword = keywordMap.get(term.a);
          if (keyword == null) {
            // Entries are keyed by term.a, so a later term with the same key updates this entry
            // instead of adding a new one.
            keywordMap.put(term.a, new org.ansj.a.a.b_2(term.a, term.k.d, weight));
            continue;
          }
          keyword.b += keyword.c;
          keyword.d++;
        }
      }
      // Sorted keywords, cut to the computer's keyword limit
      TreeSet<org.ansj.a.a.b_2> sortedKeywords = new TreeSet<>(keywordMap.values());
      ArrayList<org.ansj.a.a.b_2> keywordList = new ArrayList<>(sortedKeywords);
      // Example with a limit of 10: 12 keywords are cut to the first 10, and 8 are kept as they
      // are.
      List<org.ansj.a.a.b_2> topKeywords = sortedKeywords.size() > computer.c ? keywordList.subList(0, computer.c) : keywordList;
      ArrayList<String> words = new ArrayList<>();
      for (org.ansj.a.a.b_2 keyword : topKeywords) {
        words.add(keyword.a);
      }
      result = TextUtils.join(" ", words);
    } else {
      result = "";
    }
    promise.resolve(result);
  }

  @ReactMethod
  public void parseStr(String str, Promise promise) {
    if (NlpAnalysis.isInited) {
      // Joins the parsed words with single spaces.
      promise.resolve(TextUtils.join(" ", AnsjModels.analysis.parse_array(str)));
    } else {
      promise.resolve("");
    }
  }

}
