/*
 * Downloads an update archive over HTTP into the app's external files under lmkz/bundle, and
 * rebuilds index.android.bundle by applying a text patch to a source string. applyPatch pads the
 * source with control characters and shifts each patch by that padding. It then finds each patch's
 * expected text, exactly or approximately, splices in the replacement, and strips the padding. The
 * result is written only when every patch applied; otherwise the existing file is left as it is
 * and no error is reported. Scheme supplies the URL prefix that downloadBundle uses.
 */
package com.norrelor.lmkz.util.bundle;

import android.content.Context;

import com.google.common.io.Files;
import com.google.common.primitives.Booleans;
import com.norrelor.living.MainApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;

public final class BundleUpdater {
    /**
     * Returns the absolute path of the downloaded bundle.zip, or null when anything throws,
     * including a missing external files directory; a partly written file may then remain on disk.
     */
    static String downloadBundle(Context context) {
        MainApplication app = MainApplication.getInstance();
        String url = Scheme.HTTP.toString() + app.serverHost + ":" + app.serverPort + app.patUrl;
        InputStream is = null;
        RandomAccessFile fos = null;
        HttpURLConnection http = null;
        try {
            URL httpurl = new URL(url);
            String bundleDir = context.getExternalFilesDir(null).getAbsolutePath() + "/lmkz/bundle";
            File f = new File(bundleDir);
            if (!f.exists()) {
                f.mkdirs();
            }
            String file = bundleDir + File.separator + "bundle.zip";
            f = new File(file);
            // RandomAccessFile in rw mode does not truncate, so a longer earlier download would
            // otherwise leave stale trailing bytes.
            if (f.exists()) {
                f.delete();
            }
            f.createNewFile();
            fos = new RandomAccessFile(f, "rw");
            http = (HttpURLConnection) httpurl.openConnection();
            http.setAllowUserInteraction(true); // 允许用户交互
            http.setRequestMethod("GET"); // 设置请求方式
            http.setConnectTimeout(10000); // 设置连接超时
            http.setReadTimeout(10000); // 设置读取超时
            is = http.getInputStream();
            // Copies the response in 8 KB chunks until read signals end of stream with -1.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.close();
            return file;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
                if (http != null) {
                    http.disconnect();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Applies the patches parsed from patch to src and writes the outcome; an empty patch list
     * yields src unchanged with an empty result array, which counts as success below.
     */
    static void applyPatch(String patch, String src, Context context) {
        DiffPatcher dmp = new DiffPatcher();
        LinkedList parsed = ((LinkedList) DiffPatcher.patchFromText(patch));
        Object[] objs;
        if (parsed.isEmpty()) {
            objs = new Object[]{ src, new boolean[0]};
        } else {
            LinkedList<DiffPatcher.Patch> patches = DiffPatcher.patchDeepCopy(parsed);
            // A pad of patchMargin characters lets patches at the very start or end of the text
            // still find surrounding context; with a margin of 4 the pad is the characters with
            // codes 1 to 4.
            int padding = dmp.patchMargin;
            String nullPad = "";
            for (short x = 1; x <= padding; x++) {
                nullPad += String.valueOf((char) x);
            }
            Iterator<DiffPatcher.Patch> iter = patches.iterator();
            while (iter.hasNext()) {
                DiffPatcher.Patch aPatch = iter.next();
                // Every patch moves right by the padding because text later gets that pad
                // prepended; with margin 4, a start1 of 10 becomes 14.
                aPatch.start1 = aPatch.start1 + padding;
                aPatch.start2 = aPatch.start2 + padding;
            }
            DiffPatcher.Patch firstPatch = patches.getFirst();
            LinkedList<DiffPatcher.Diff> diffs = firstPatch.diffs;
            // If the first patch lacks leading context, the whole pad becomes its context, and its
            // starts move back over it while its lengths grow.
            if (diffs.isEmpty() || diffs.getFirst().operation != DiffPatcher.Operation.EQUAL) {
                diffs.addFirst(new DiffPatcher.Diff(DiffPatcher.Operation.EQUAL, nullPad));
                firstPatch.start1 -= padding;
                firstPatch.start2 -= padding;
                firstPatch.length1 += padding;
                firstPatch.length2 += padding;
            } else if (padding > diffs.getFirst().text.length()) {
                DiffPatcher.Diff firstDiff = diffs.getFirst();
                int len = padding - firstDiff.text.length();
                firstDiff.text = nullPad.substring(firstDiff.text.length()) + firstDiff.text;
                firstPatch.start1 -= len;
                firstPatch.start2 -= len;
                firstPatch.length1 += len;
                firstPatch.length2 += len;
            }
            DiffPatcher.Patch lastPatch = patches.getLast();
            LinkedList<DiffPatcher.Diff> lastList = lastPatch.diffs;
            // Same for trailing context, except that only the lengths grow, since appending does
            // not move the start.
            if (lastList.isEmpty() || lastList.getLast().operation != DiffPatcher.Operation.EQUAL) {
                lastList.addLast(new DiffPatcher.Diff(DiffPatcher.Operation.EQUAL, nullPad));
                lastPatch.length1 += padding;
                lastPatch.length2 += padding;
            } else if (padding > lastList.getLast().text.length()) {
                DiffPatcher.Diff lastDiff = lastList.getLast();
                int extraLength = padding - lastDiff.text.length();
                lastDiff.text = lastDiff.text + nullPad.substring(0, extraLength);
                lastPatch.length1 += extraLength;
                lastPatch.length2 += extraLength;
            }
            String text = nullPad + src + nullPad;
            // Long patches are split here, so the results array is sized only after this step.
            dmp.patchSplitMax(patches);
            boolean[] results = new boolean[patches.size()];
            int offset = 0;
            int x = 0;
            for (DiffPatcher.Patch aPatch : patches) {
                // offset carries how far earlier patches drifted from their recorded positions, so
                // each search begins near where its text now lies.
                int expectedLocation = aPatch.start2 + offset;
                String lookingText = DiffPatcher.diffText1(aPatch.diffs);
                int lookingStart, lookingEnd;
                // Patterns longer than matchMaxBits are located by their first and last
                // matchMaxBits characters; the end match must lie after the start match or the
                // patch fails.
                if (lookingText.length() > dmp.matchMaxBits) {
                    lookingStart = dmp.matchMain(text, lookingText.substring(0, dmp.matchMaxBits), expectedLocation);
                    if (lookingStart != -1) {
                        lookingEnd = dmp.matchMain(text, lookingText.substring(lookingText.length() - dmp.matchMaxBits), lookingText.length() + expectedLocation - dmp.matchMaxBits);
                        if (lookingEnd == -1 || lookingStart >= lookingEnd) {
                            lookingStart = -1;
                        }
                    } else {
                        lookingEnd = -1;
                    }
                } else {
                    lookingStart = dmp.matchMain(text, lookingText, expectedLocation);
                    lookingEnd = -1;
                }
                if (lookingStart == -1) {
                    results[x] = false;
                    // A failed patch left text unchanged, so its expected growth of length2 -
                    // length1 is taken back out; a failed patch that would have added 3 characters
                    // shifts later expectations back by 3.
                    offset -= aPatch.length2 - aPatch.length1;
                } else {
                    results[x] = true;
                    // Records how far this match landed from its expected spot.
                    offset = lookingStart - expectedLocation;
                    String textPatch;
                    if (lookingEnd == -1) {
                        // Takes the text actually found at the match, clamped to the end of text;
                        // for a split match it runs to the end of the last matchMaxBits block.
                        textPatch = text.substring(lookingStart, Math.min(lookingStart + lookingText.length(), text.length()));
                    } else {
                        textPatch = text.substring(lookingStart, Math.min(lookingEnd + dmp.matchMaxBits, text.length()));
                    }
                    // An exact match replaces the old text with the patch's new text directly.
                    if (lookingText.equals(textPatch)) {
                        text = text.substring(0, lookingStart) + DiffPatcher.diffText2(aPatch.diffs) + text.substring(lookingStart + lookingText.length());
                    } else {
                        long currentTimer;
                        // A non-positive diffTimeout means no deadline.
                        if (dmp.diffTimeout <= 0.0f) {
                            currentTimer = Long.MAX_VALUE;
                        } else {
                            currentTimer = System.currentTimeMillis() + (long) (dmp.diffTimeout * 1000.0f);
                        }
                        LinkedList<DiffPatcher.Diff> matchDiffs = dmp.diffMain(lookingText, textPatch, false, currentTimer);
                        // Long patterns whose edit distance, as a fraction of their length,
                        // exceeds patchDeleteThreshold are rejected; for example, 30 edits over
                        // 100 characters gives 0.3.
                        if (lookingText.length() > dmp.matchMaxBits && (float) DiffPatcher.diffLevenshtein(matchDiffs) / lookingText.length() > dmp.patchDeleteThreshold) {
                            results[x] = false;
                        } else {
                            dmp.diffCleanupSemanticLossless(matchDiffs);
                            int index1 = 0;
                            DiffPatcher.Diff diff;
                            // Maps each insert or delete from patch coordinates to the found text
                            // through diffXIndex and edits text in place; index1 advances over
                            // equal and inserted text but not over deleted text.
                            for (Iterator<DiffPatcher.Diff> diffIter = aPatch.diffs.iterator(); diffIter.hasNext(); ) {
                                diff = diffIter.next();
                                if (diff.operation != DiffPatcher.Operation.EQUAL) {
                                    int index2 = DiffPatcher.diffXIndex(matchDiffs, index1);
                                    if (diff.operation == DiffPatcher.Operation.INSERT) {
                                        text = text.substring(0, index2 + lookingStart) + diff.text + text.substring(index2 + lookingStart);
                                    } else if (diff.operation == DiffPatcher.Operation.DELETE) {
                                        text = text.substring(0, index2 + lookingStart) + text.substring(DiffPatcher.diffXIndex(matchDiffs, diff.text.length() + index1) + lookingStart);
                                    }
                                }
                                if (diff.operation != DiffPatcher.Operation.DELETE) {
                                    index1 += diff.text.length();
                                }
                            }
                        }
                    }
                }
                x += 1;
            }
            // Strips the pad from both ends and pairs the text with the per-patch success flags.
            objs = new Object[]{ text.substring(nullPad.length(), text.length() - nullPad.length()), results};
        }

        // 保存
        String destPath = context.getExternalFilesDir(null).getAbsolutePath() + "/lmkz/bundle" + File.separator + "index.android.bundle";
        try {
            // Any failed patch throws into the empty catch, so nothing is written and a previously
            // saved bundle is kept.
            if (Booleans.contains((boolean[]) objs[1], false)) {
                throw new IOException();
            }
            String result = (String) objs[0];
            // The old file is removed only after every patch has succeeded.
            FileUtils.deleteFile(destPath);
            Files.write(result.getBytes(), new File(destPath));
        } catch (IOException ex) {
        }
    }

    /**
     * Gives URL prefixes through toString; downloadBundle uses HTTP.
     */
    static enum Scheme {
        HTTP("http://");

        private String prefix;

        Scheme(String prefix) {
            this.prefix = prefix;
        }

        @Override public String toString() {
            return prefix;
        }
    }
}
