package com.norrelor.lmkz.util.bundle;

import com.sksamuel.diffpatch.DiffMatchPatch;

import java.util.LinkedList;
import java.util.List;

/**
 * The diff-match-patch members that BundleUpdater.applyPatch uses, handed to the library. Diff,
 * Operation and Patch are the library's own nested classes.
 */
public final class DiffPatcher extends DiffMatchPatch {
    private static final DiffMatchPatch LIBRARY = new DiffMatchPatch();

    public int patchMargin = Patch_Margin;
    /** The library's own bound on a pattern's length for matchMain. */
    public int matchMaxBits = 32;
    public float diffTimeout = Diff_Timeout;
    public float patchDeleteThreshold = Patch_DeleteThreshold;

    public void patchSplitMax(LinkedList<Patch> patches) {
        patch_splitMax(patches);
    }

    public int matchMain(String text, String pattern, int loc) {
        return match_main(text, pattern, loc);
    }

    /** Diffs the two texts, giving up at the deadline (Long.MAX_VALUE for none). */
    public LinkedList<Diff> diffMain(String text1, String text2, boolean checklines, long deadline) {
        Diff_Timeout = deadline == Long.MAX_VALUE ? 0 : Math.max(deadline - System.currentTimeMillis(), 1) / 1000.0f;
        return diff_main(text1, text2, checklines);
    }

    public void diffCleanupSemanticLossless(LinkedList<Diff> diffs) {
        diff_cleanupSemanticLossless(diffs);
    }

    public static List<Patch> patchFromText(String text) {
        return LIBRARY.patch_fromText(text);
    }

    public static LinkedList<Patch> patchDeepCopy(LinkedList<Patch> patches) {
        return LIBRARY.patch_deepCopy(patches);
    }

    public static String diffText1(LinkedList<Diff> diffs) {
        return LIBRARY.diff_text1(diffs);
    }

    public static String diffText2(LinkedList<Diff> diffs) {
        return LIBRARY.diff_text2(diffs);
    }

    public static int diffLevenshtein(LinkedList<Diff> diffs) {
        return LIBRARY.diff_levenshtein(diffs);
    }

    public static int diffXIndex(LinkedList<Diff> diffs, int loc) {
        return LIBRARY.diff_xIndex(diffs, loc);
    }
}
