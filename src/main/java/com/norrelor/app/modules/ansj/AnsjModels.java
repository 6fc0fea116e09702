/*
 * Static holders for the shared NlpAnalysis and model that AnsjServerModule reads.
 */
package com.norrelor.app.modules.ansj;

import org.ansj.splitWord.analysis.NlpAnalysis;

/** ansj分词模块 */
public final class AnsjModels {
    public static NlpAnalysis analysis;
    public static org.ansj.a.a.a_2 model;
}
