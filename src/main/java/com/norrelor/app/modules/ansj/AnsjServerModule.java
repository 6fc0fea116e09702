/*
 * Native module AnsjServer offers two promise-based Chinese text calls over the shared objects in
 * AnsjModels. parseStr joins the words from AnsjModels.analysis with spaces. computeArticleTfidStr
 * ranks terms with AnsjModels.model and returns the top ones joined with spaces. Both resolve an
 * empty string while NlpAnalysis.isInited is false, so results before initialization are empty.
 */
package com.norrelor.app.modules.ansj;

import android.text.TextUtils;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.ansj.c.e;
import org.ansj.f.b_2;
import org.ansj.splitWord.analysis.NlpAnalysis;
import org.nlpcn.commons.lang.tire.domain.Forest;

/**
 * 中文分词处理
 */
public class AnsjServerModule extends ReactContextBaseJavaModule {
    public AnsjServerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }
    // 获取模块名，提供下层的JavaScript进行方法访问
    @Override
    public String getName() {
        return "AnsjServer";
    }
    @ReactMethod
    public void parseStr(String input, Promise promise) {
        String result = "";
        if (NlpAnalysis.isInited) {
            List<String> l = AnsjModels.analysis.parse_array(input);
            result = TextUtils.join(" ", l);
        }
        promise.resolve(result);
    }
    /*
    通过tf-idf算法得到文本的重要单词
     */
    @ReactMethod
    public void computeArticleTfidStr(String input, Promise promise) {
        String result = "";
        if (NlpAnalysis.isInited) {
            org.ansj.a.a.a_2 tfIdfModel = AnsjModels.model;
            Map<String, org.ansj.a.a.b_2> keywords = new HashMap<>();
            // Terms come from parsing the input with tfIdfModel.a and passing the result to b_2.a,
            // together with tfIdfModel.b when it is set or an empty Forest array otherwise.
            for (e term : b_2.a(tfIdfModel.a.parse(input), tfIdfModel.b == null ? new Forest[0] : new Forest[]{tfIdfModel.b})) {
                double weight = org.ansj.a.a.a_2.a(term, input.length());
                // Terms with a zero weight are dropped. A term's first occurrence creates its
                // entry, and each later occurrence updates that entry's b and d fields instead of
                // adding another.
                if (weight != 0.0) {
                    org.ansj.a.a.b_2 keyword = keywords.get(term.a);
                    if (keyword == null) {
                        // 第一次出现的词，新建关键词
                        keywords.put(term.a, new org.ansj.a.a.b_2(term.a, term.k.d, weight));
                        continue;
                    }
                    keyword.b += keyword.c;
                    keyword.d++;
                }
            }
            TreeSet<org.ansj.a.a.b_2> sorted = new TreeSet<>(keywords.values());
            ArrayList<org.ansj.a.a.b_2> sortedList = new ArrayList<>(sorted);
            // 只保留排名靠前的关键词
            List<org.ansj.a.a.b_2> list = sorted.size() > tfIdfModel.c ? sortedList.subList(0, tfIdfModel.c) : sortedList;
            ArrayList<String> strList = new ArrayList<>();
            for (org.ansj.a.a.b_2 keyword : list) {
                strList.add(keyword.a);
            }
            result = TextUtils.join(" ", strList);
        }
        promise.resolve(result);
    }
}
