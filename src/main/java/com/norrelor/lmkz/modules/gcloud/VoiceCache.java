/*
 * Turns per-word base64 audio into one joined .mp3 and a timed .srt subtitle file for the React
 * Native side. The word-to-audio map is kept as encrypted JSON in a .dat file. saveVoice writes
 * the .dat and builds under subfolder "0", getCachedVoice rebuilds from an existing .dat, and
 * shuffleAndSaveVoice rebuilds it in random order under subfolder "1". Each build first calls
 * prepareVoiceAssets to copy the gap clips into the secondary directory, then deletes that
 * directory when done, so gap clips and per-word temporary files last only one call. VoiceKey
 * supplies all map keys.
 */
package com.norrelor.lmkz.modules.gcloud;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.norrelor.living.MainApplication;
import com.norrelor.crashreport.util.AesUtils;
import com.norrelor.crashreport.util.CommonUtils;
import com.norrelor.crashreport.util.FileUtil;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Has no fields; calls share state only through files under the primary and secondary directories
 * from FileUtil, and the secondary voice directory is created and deleted by each build call.
 */
public final class VoiceCache {

    // Copies the bundled gap sounds and poster image into the voice directories.
    private static void prepareVoiceAssets(Activity activity) {
        // Any failure here, such as a missing asset, is swallowed, so a missing gap clip only
        // shows up when a later FileInputStream on it fails.
        try {
            // The poster goes to the primary directory, which the build methods keep, while the
            // four gap clips go to the secondary directory that every build removes in its finally
            // block.
            String voiceDir = FileUtil.getPrimaryDir(activity) + "/lmkz/data/voice";
            File destVoiceDir = new File(voiceDir);
            if (!destVoiceDir.exists()) {
                destVoiceDir.mkdirs();
            }
            String cacheDir = FileUtil.getSecondaryDir(activity) + "/lmkz/data/voice";
            File destCacheDir = new File(cacheDir);
            if (!destCacheDir.exists()) {
                destCacheDir.mkdirs();
            }
            String destBk1 = cacheDir + "/bk.1";
            String destBk2 = cacheDir + "/bk.2";
            String destBk3 = cacheDir + "/bk.3";
            String destBk4 = cacheDir + "/bk.4";
            String destPoster = voiceDir + "/poster.jpg";

            String bk1 = "raw" + "/bk.1";
            String bk2 = "raw" + "/bk.2";
            String bk3 = "raw" + "/bk.3";
            String bk4 = "raw" + "/bk.4";
            String poster = "raw" + "/poster.jpg";
            CommonUtils.getInstance().copyAsset(activity, bk1, destBk1);
            CommonUtils.getInstance().copyAsset(activity, bk2, destBk2);
            CommonUtils.getInstance().copyAsset(activity, bk3, destBk3);
            CommonUtils.getInstance().copyAsset(activity, bk4, destBk4);
            CommonUtils.getInstance().copyAsset(activity, poster, destPoster);
        } catch (Exception e) {
        }
    }

    /**
     * Returns only those requested words whose entry in the stored .dat map is present and
     * non-empty, keyed by word. Returns null when the .dat file is absent or no word matched.
     * Read, decrypt and parse failures are swallowed, which also gives null unless some words were
     * added before the failure.
     */
    public static WritableMap readWordMap(Activity activity, ReadableMap data) {
        WritableMap wordMap = new WritableNativeMap();
        try {
            // Path layout shared with the build methods:
            // <primary>/lmkz/data/voice/<lang>/<md5>.dat, one .dat per md5 value, directly in the
            // language folder rather than in subfolder 0 or 1.
            String savePath = FileUtil.getPrimaryDir(activity) + "/lmkz/data/voice/" + data.getString(VoiceKey.VOICE_LANG.toString());
            ReadableArray words = data.getArray(VoiceKey.VOICE_WORDS.toString());
            String md5 = data.getString(VoiceKey.VOICE_MD5.toString());
            String datPath = savePath + "/" + md5 + ".dat";
            File datFile = new File(datPath);
            if (!datFile.exists()) {
                return null;
            }
            InputStream is = new FileInputStream(datFile);
            // The whole file is read in one read call sized by available(), and the bytes become
            // text with the platform charset, matching how saveVoice wrote them with getBytes().
            byte[] contents = new byte[is.available()];
            is.read(contents);
            is.close();
            String encryptedText = new String(contents);
            // The md5 string is the same first argument that saveVoice passes to
            // encryptWithDerivedKey when writing this file.
            String jsonText = AesUtils.decryptWithDerivedKey(md5, encryptedText);
            HashMap<String, String> datMap = JSON.parseObject(jsonText, new TypeReference<HashMap<String, String>>(){});

            for (int i = 0; i < words.size(); i++) {
                if (datMap.containsKey(words.getString(i))) {
                    // Words mapped to an empty string count as having no audio and are left out; a
                    // word repeated in the array still gives a single entry.
                    if (datMap.get(words.getString(i)).length() > 0) {
                        wordMap.putString(words.getString(i), datMap.get(words.getString(i)));
                    }
                }
            }
        } catch (Exception e) {

        }
        // An empty result is reported as null, the same as a missing file, so callers cannot tell
        // the two cases apart.
        if (wordMap.toHashMap().isEmpty()) {
            return null;
        } else {
            return wordMap;
        }
    }

    /**
     * Stores wordMap (word to base64 audio) as the encrypted .dat, then builds the .mp3 and .srt
     * in subfolder "0" in the order of the words array. Returns their paths, the md5 as name, the
     * poster path and the measured .mp3 duration. On any failure it returns a map holding only an
     * empty mp3 entry.
     */
    public static WritableMap saveVoice(Activity activity, ReadableMap data, ReadableMap wordMap) {
        prepareVoiceAssets(activity);

        String datPath = "";
        String mp3Path = "";
        String srtPath = "";
        String bgPath = "";
        String md5 = "";
        SequenceInputStream mp3 = null;
        File mp3File = null;
        OutputStream outputMP3 = null;
        OutputStream outputSRT = null;
        OutputStream outputDAT = null;
        File srtFile = null;
        File bk1 = null;
        File bkc = null;
        OutputStreamWriter outputWriter=null;
        BufferedWriter bufferedWriter=null;
        Vector<InputStream> v = new Vector<>();
        try {
            // One 8 KB buffer is reused for both the .dat copy and the .mp3 joining below.
            int bsize = 8192;
            byte[] buff = new byte[bsize];
            int len;
            String primaryDir = FileUtil.getPrimaryDir(activity);
            String savePath = primaryDir + "/lmkz/data/voice/" + data.getString(VoiceKey.VOICE_LANG.toString());
            // The ordered build lives in subfolder "0" and shuffleAndSaveVoice writes to "1", so
            // both outputs for one md5 can exist side by side.
            String saveWordPah = savePath + "/0";
            File collectWordPath = new File(saveWordPah);
            if(!collectWordPath.exists()){
                collectWordPath.mkdirs();
            }
            ReadableArray words = data.getArray(VoiceKey.VOICE_WORDS.toString());
            md5 = data.getString(VoiceKey.VOICE_MD5.toString());

            // An existing .dat for this md5 is deleted and replaced, so saving again with the same
            // md5 overwrites the stored word map.
            File datFile = new File(savePath + "/" + md5 + ".dat");
            if (datFile.exists()) {
                datFile.delete();
            }
            datFile.createNewFile();
            outputDAT = new FileOutputStream(datFile);
            // The whole incoming map is stored, including words absent from the words array and
            // entries with empty audio; readWordMap filters these when reading.
            String jsonText = JSON.toJSONString(wordMap.toHashMap());
            String encryptedText =  AesUtils.encryptWithDerivedKey(md5, jsonText);

            // The encrypted text is turned into bytes with the platform charset, and readWordMap
            // and the rebuild methods decode it with new String(bytes) the same way.
            InputStream stringInputStream = new ByteArrayInputStream(encryptedText.getBytes());
            while ((len = stringInputStream.read(buff)) != -1){
                outputDAT.write(buff, 0, len);
            }

            datPath = datFile.getAbsolutePath();

            // Only the poster path is built here; prepareVoiceAssets copies the file itself, and
            // it is kept after the build.
            bgPath = primaryDir + "/lmkz/data/voice/poster.jpg";

            String secondaryDir = FileUtil.getSecondaryDir(activity);
            String bk1Path = secondaryDir + "/lmkz/data/voice/bk.1";
            // bk.<gap> is the clip placed after each word, so a gap value other than 1 to 4 names
            // a file that prepareVoiceAssets never copies, and opening it fails the build.
            String bkcPath = secondaryDir + "/lmkz/data/voice/bk." + data.getString(VoiceKey.VOICE_GAP.toString());
            bk1 = new File(bk1Path);
            bkc = new File(bkcPath);

            // Pause in milliseconds after each word, picked by the gap setting
            int gap = 3144;
            // Values other than 2, 3 and 4 keep the 3144 default for timing, while the clip file
            // name above still uses the raw value.
            switch (data.getString(VoiceKey.VOICE_GAP.toString())) {
                case "2":
                    gap = 2136;
                    break;
                case "3":
                    gap = 3144;
                    break;
                case "4":
                    gap = 4272;
                    break;
            }
            int rep = 1;
            // Any repeat value other than "2" plays each word once.
            switch (data.getString(VoiceKey.VOICE_REPEAT.toString())) {
                case "2":
                    rep = 2;
                    break;
            }

            // The .srt and .mp3 share the md5 base name in the same subfolder, and an existing one
            // is replaced.
            String srtFilePath = saveWordPah + "/" + md5 + ".srt";
            srtFile = new File(srtFilePath);
            if (srtFile.exists()) {
                srtFile.delete();
            }
            srtFile.createNewFile();
            outputSRT = new FileOutputStream(srtFile);
            // Cue times are milliseconds counted from a 1128 ms start, and finish carries the
            // running total from one cue to the next.
            Long start  = new Long(1128);
            Long finish = new Long(start);
            // Formatting millisecond offsets as dates in GMT gives elapsed times with no zone
            // shift, e.g. 7000 becomes 00:00:07,000; offsets of 24 hours or more wrap, since HH
            // counts hours of the day.
            SimpleDateFormat simpleDateFormat=new SimpleDateFormat("HH:mm:ss,SSS");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            outputWriter=new OutputStreamWriter(outputSRT);
            bufferedWriter=new BufferedWriter(outputWriter);

            // bk.1 is added once, before all words, so the joined audio always begins with it.
            v.addElement(new FileInputStream(bk1));
            for (int i = 0; i < words.size(); i++) {
                // Each word's base64 clip is written to a temporary file in the secondary
                // directory, and its duration in milliseconds is read back for the cue timing.
                HashMap<String, String> wordPath = writeWordAudio(activity, words.getString(i), wordMap.getString(words.getString(i)));
                // The clip and the gap clip are queued rep times, giving word, gap, word, gap when
                // rep is 2; the streams are only opened here and are read later in one pass.
                for (int j = 0; j < rep; j++) {
                    v.addElement(new FileInputStream(new File(wordPath.get(VoiceKey.VOICE_PATH.toString()))));
                    v.addElement(new FileInputStream(bkc));
                }
                // Cue numbers are the zero-based loop index.
                bufferedWriter.write(Integer.toString(i));
                bufferedWriter.newLine();
                start = finish;
                Date d1=new Date(start);
                // Worked example: start 1128, clip duration 800, gap setting "2" (2136) and rep 2
                // give finish = 1128 + (800 + 2136) * 2 = 7000, so the cue reads 00:00:01,128 -->
                // 00:00:07,000 and the next cue starts at 7000. The gap is the fixed number above,
                // not a measured length of the gap clip.
                finish = finish + (Long.parseLong(wordPath.get(VoiceKey.VOICE_DURATION.toString())) + gap) * rep;
                Date d2=new Date(finish);
                bufferedWriter.write(simpleDateFormat.format(d1) + " --> " + simpleDateFormat.format(d2));
                bufferedWriter.newLine();
                bufferedWriter.write(words.getString(i));
                bufferedWriter.newLine();
                bufferedWriter.newLine();
            }

            // Closing the writer flushes the buffered cue text into the .srt before its path is
            // recorded.
            bufferedWriter.close();
            srtPath = srtFile.getAbsolutePath();

            // SequenceInputStream reads the queued streams one after another in the order they
            // were added, so the .mp3 is a plain byte join of bk.1 and the word and gap clips,
            // with no re-encoding.
            mp3 = new SequenceInputStream(v.elements());
            mp3File = new File(saveWordPah + "/" + md5 + ".mp3");
            if (mp3File.exists()) {
                mp3File.delete();
            }
            mp3File.createNewFile();
            outputMP3 = new FileOutputStream(mp3File);
            while ((len = mp3.read(buff)) != -1){
                outputMP3.write(buff, 0, len);
            }
            mp3Path = mp3File.getAbsolutePath();

        } catch (Exception e) {
            // Any exception, such as a missing gap clip or a failed decode, ends the call with
            // only an empty mp3 entry; the finally block still runs before the return.
            WritableMap result = new WritableNativeMap();
            result.putString(VoiceKey.VOICE_MP3.toString(), "");
            return result;
        } finally {
            // Once the SequenceInputStream exists, closing it closes the streams it still holds;
            // before that, each queued FileInputStream is closed one by one. An IOException skips
            // the remaining closes.
            try {
                if(outputDAT != null){
                    outputDAT.close();
                }
                if(mp3 != null){
                    mp3.close();
                } else {
                    for (InputStream in : v) {
                        in.close();
                    }
                }
                if(outputMP3 != null){
                    outputMP3.close();
                }
                if(outputSRT != null){
                    outputSRT.close();
                }
            } catch (IOException e) {
            }
            // Deleting the secondary voice directory removes the gap clips and every per-word
            // temporary clip after the streams are closed, which is why each build starts with
            // prepareVoiceAssets.
            File voiceDir = new File(FileUtil.getSecondaryDir(activity) + "/lmkz/data/voice");
            if (voiceDir.exists()) {
                CommonUtils.getInstance().deleteRecursively(voiceDir);
            }
        }

        // The reported duration comes from reading the finished .mp3's metadata (milliseconds),
        // not from the cue total.
        Uri uri = Uri.parse("file://" + mp3Path);
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(MainApplication.getInstance().getApplicationContext(), uri);
        int duration = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        try { mmr.release(); } catch (IOException e) {}

        WritableMap result = new WritableNativeMap();
        // The md5 value also serves as the result's name.
        result.putString(VoiceKey.VOICE_NAME.toString(), md5);
        result.putString(VoiceKey.VOICE_DAT.toString(), datPath);
        result.putString(VoiceKey.VOICE_MP3.toString(), mp3Path);
        result.putString(VoiceKey.VOICE_SRT.toString(), srtPath);
        result.putString(VoiceKey.VOICE_POSTER.toString(), bgPath);
        result.putString(VoiceKey.VOICE_DURATION.toString(), String.valueOf(duration));

        return result;
    }

    /**
     * Rebuilds the audio and subtitles from an existing .dat with the words in random order,
     * writing to subfolder "1" and reporting paths under the mp3R and srtR keys. Without a .dat
     * for this md5 the FileInputStream fails and only an empty mp3R entry is returned.
     */
    public static WritableMap shuffleAndSaveVoice(Activity activity, ReadableMap data) {
        prepareVoiceAssets(activity);
        String datPath = "";
        String mp3Path = "";
        String srtPath = "";
        String bgPath = "";
        String md5 = "";
        SequenceInputStream mp3 = null;
        File mp3File = null;
        OutputStream outputMP3 = null;
        OutputStream outputSRT = null;
        File srtFile = null;
        File bk1 = null;
        File bkc = null;
        OutputStreamWriter outputWriter=null;
        BufferedWriter bufferedWriter=null;
        Vector<InputStream> v = new Vector<>();
        try {
            int bsize = 8192;
            byte b[] = new byte[bsize];
            int n;
            String primaryDir = FileUtil.getPrimaryDir(activity);
            String savePath = primaryDir + "/lmkz/data/voice/" + data.getString(VoiceKey.VOICE_LANG.toString());
            String saveWordPah = savePath + "/1";

            File collectWordPath = new File(saveWordPah);
            if (!collectWordPath.exists()) {
                collectWordPath.mkdirs();
            }
            ArrayList words = data.getArray(VoiceKey.VOICE_WORDS.toString()).toArrayList();
            // Collections.shuffle gives a new random order on each call, and the audio, the cue
            // numbers and the cue text all follow it.
            Collections.shuffle(words);
            md5 = data.getString(VoiceKey.VOICE_MD5.toString());

            datPath = savePath + "/" + md5 + ".dat";
            File datFile = new File(datPath);
            // Unlike saveVoice, the word audio comes from the decrypted .dat rather than from the
            // caller.
            InputStream is = new FileInputStream(datFile);
            byte[] contents = new byte[is.available()];
            is.read(contents);
            is.close();
            String encryptedText = new String(contents);
            String jsonText = AesUtils.decryptWithDerivedKey(md5, encryptedText);
            HashMap<String, String> wordMap = JSON.parseObject(jsonText, new TypeReference<HashMap<String, String>>(){});

            // datPath switches from the built string to the absolute path of the same file for the
            // result.
            datPath = datFile.getAbsolutePath();


            bgPath = primaryDir + "/lmkz/data/voice/poster.jpg";

            String secondaryDir = FileUtil.getSecondaryDir(activity);
            String bk1Path = secondaryDir + "/lmkz/data/voice/bk.1";
            String bkcPath = secondaryDir + "/lmkz/data/voice/bk." + data.getString(VoiceKey.VOICE_GAP.toString());
            bk1 = new File(bk1Path);
            bkc = new File(bkcPath);

            // Pause in milliseconds after each word, picked by the gap setting
            int gap = 3144;
            switch (data.getString(VoiceKey.VOICE_GAP.toString())) {
                case "2":
                    gap = 2136;
                    break;
                case "3":
                    gap = 3144;
                    break;
                case "4":
                    gap = 4272;
                    break;
            }
            int rep = 1;
            switch (data.getString(VoiceKey.VOICE_REPEAT.toString())) {
                case "2":
                    rep = 2;
                    break;
            }

            String srtFilePath = saveWordPah + "/" + md5 + ".srt";
            srtFile = new File(srtFilePath);
            if (srtFile.exists()) {
                srtFile.delete();
            }
            srtFile.createNewFile();
            outputSRT = new FileOutputStream(srtFile);
            Long start  = new Long(1128);
            Long finish = new Long(start);
            SimpleDateFormat simpleDateFormat=new SimpleDateFormat("HH:mm:ss,SSS");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            outputWriter = new OutputStreamWriter(outputSRT);
            bufferedWriter = new BufferedWriter(outputWriter);

            v.addElement(new FileInputStream(bk1));
            for (int i = 0; i < words.size(); i++) {
                // Elements from toArrayList are Objects, so each is cast to String; the map lookup
                // uses the same element.
                HashMap<String, String> wordPath = writeWordAudio(activity, (String)words.get(i), wordMap.get(words.get(i)));
                for (int j = 0; j < rep; j++) {
                    v.addElement(new FileInputStream(new File(wordPath.get(VoiceKey.VOICE_PATH.toString()))));
                    v.addElement(new FileInputStream(bkc));
                }
                bufferedWriter.write(Integer.toString(i));
                bufferedWriter.newLine();
                start = finish;
                Date d1=new Date(start);
                finish = finish + (Long.parseLong(wordPath.get(VoiceKey.VOICE_DURATION.toString())) + gap) * rep;
                Date d2=new Date(finish);
                bufferedWriter.write(simpleDateFormat.format(d1) + " --> " + simpleDateFormat.format(d2));
                bufferedWriter.newLine();
                bufferedWriter.write((String)words.get(i));
                bufferedWriter.newLine();
                bufferedWriter.newLine();
            }

            bufferedWriter.close();
            srtPath = srtFile.getAbsolutePath();

            mp3 = new SequenceInputStream(v.elements());
            mp3File = new File(saveWordPah + "/" + md5 + ".mp3");
            if (mp3File.exists()) {
                mp3File.delete();
            }
            mp3File.createNewFile();
            outputMP3 = new FileOutputStream(mp3File);
            while ((n = mp3.read(b)) != -1){
                outputMP3.write(b, 0, n);
            }
            mp3Path = mp3File.getAbsolutePath();

        } catch (Exception e) {
            // On failure only the mp3R key is set, matching the success keys of this method rather
            // than those of saveVoice.
            WritableMap result = new WritableNativeMap();
            result.putString(VoiceKey.VOICE_MP3R.toString(), "");
            return result;
        } finally {
            try {
                if(mp3 != null){
                    mp3.close();
                } else {
                    for (InputStream in : v) {
                        in.close();
                    }
                }
                if(outputMP3 != null){
                    outputMP3.close();
                }
                if(outputSRT != null){
                    outputSRT.close();
                }
            } catch (IOException e) {}
            // Cleanup matches saveVoice: the gap clips and temporary word clips are removed after
            // the streams close.
            File voiceDir = new File(FileUtil.getSecondaryDir(activity) + "/lmkz/data/voice");
            if (voiceDir.exists()) {
                CommonUtils.getInstance().deleteRecursively(voiceDir);
            }
        }

        Uri uri = Uri.parse("file://" + mp3Path);
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(MainApplication.getInstance().getApplicationContext(), uri);
        int duration = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        try { mmr.release(); } catch (IOException e) {}

        WritableMap result = new WritableNativeMap();
        result.putString(VoiceKey.VOICE_NAME.toString(), md5);
        result.putString(VoiceKey.VOICE_DAT.toString(), datPath);
        result.putString(VoiceKey.VOICE_MP3R.toString(), mp3Path);
        result.putString(VoiceKey.VOICE_SRTR.toString(), srtPath);
        result.putString(VoiceKey.VOICE_POSTER.toString(), bgPath);
        result.putString(VoiceKey.VOICE_DURATION.toString(), String.valueOf(duration));

        return result;
    }

    /**
     * Rebuilds the ordered audio and subtitles in subfolder "0" from an existing .dat without
     * rewriting it, using the order of the words array. Failures set status instead of returning
     * from the catch, so the duration lookup runs only after a full build.
     */
    public static WritableMap getCachedVoice(Activity activity, ReadableMap data) {
        boolean status = true;
        String datPath = "";
        String mp3Path = "";
        String srtPath = "";
        String bgPath = "";
        String md5 = "";


        prepareVoiceAssets(activity);


        SequenceInputStream mp3 = null;
        File mp3File = null;
        OutputStream outputMP3 = null;
        OutputStream outputSRT = null;
        File srtFile = null;
        File bk1 = null;
        File bkc = null;
        OutputStreamWriter outputWriter=null;
        BufferedWriter bufferedWriter=null;
        Vector<InputStream> v = new Vector<>();
        try {
            int bsize = 8192;
            byte b[] = new byte[bsize];
            int n;

            String primaryDir = FileUtil.getPrimaryDir(activity);
            String savePath = primaryDir + "/lmkz/data/voice/" + data.getString(VoiceKey.VOICE_LANG.toString());
            String saveWordPah = savePath + "/0";
            File collectWordPath = new File(saveWordPah);
                    if(!collectWordPath.exists()){
                        collectWordPath.mkdirs();
                    }
            ReadableArray words = data.getArray(VoiceKey.VOICE_WORDS.toString());
            md5 = data.getString(VoiceKey.VOICE_MD5.toString());

            // The .dat is looked up by language and md5 exactly as saveVoice wrote it.
            datPath = savePath + "/" + md5 + ".dat";
            File datFile = new File(datPath);
            InputStream is = new FileInputStream(datFile);
            byte[] contents = new byte[is.available()];
            is.read(contents);
            is.close();
            String encryptedText = new String(contents);
            String jsonText = AesUtils.decryptWithDerivedKey(md5, encryptedText);
            HashMap<String, String> wordMap = JSON.parseObject(jsonText, new TypeReference<HashMap<String, String>>(){});

            datPath = datFile.getAbsolutePath();


            bgPath = primaryDir + "/lmkz/data/voice/poster.jpg";

            String secondaryDir = FileUtil.getSecondaryDir(activity);
            String bk1Path = secondaryDir + "/lmkz/data/voice/bk.1";
            String bkcPath = secondaryDir + "/lmkz/data/voice/bk." + data.getString(VoiceKey.VOICE_GAP.toString());
            bk1 = new File(bk1Path);
            bkc = new File(bkcPath);

            // Pause in milliseconds after each word, picked by the gap setting
            int gap = 3144;
            switch (data.getString(VoiceKey.VOICE_GAP.toString())) {
                case "2":
                    gap = 2136;
                    break;
                case "3":
                    gap = 3144;
                    break;
                case "4":
                    gap = 4272;
                    break;
            }
            int rep = 1;
            switch (data.getString(VoiceKey.VOICE_REPEAT.toString())) {
                case "2":
                    rep = 2;
                    break;
            }

            String srtFilePath = saveWordPah + "/" + md5 + ".srt";
            srtFile = new File(srtFilePath);
            if (srtFile.exists()) {
                srtFile.delete();
            }
            srtFile.createNewFile();
            outputSRT = new FileOutputStream(srtFile);
            Long start  = new Long(1128);
            Long finish = new Long(start);
            SimpleDateFormat simpleDateFormat=new SimpleDateFormat("HH:mm:ss,SSS");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

            outputWriter=new OutputStreamWriter(outputSRT);
            bufferedWriter=new BufferedWriter(outputWriter);

            v.addElement(new FileInputStream(bk1));
            for (int i = 0; i < words.size(); i++) {
                // Word audio is looked up in the decrypted map by the word text.
                HashMap<String, String> wordPath = writeWordAudio(activity, words.getString(i), wordMap.get(words.getString(i)));
                for (int j = 0; j < rep; j++) {
                    v.addElement(new FileInputStream(new File(wordPath.get(VoiceKey.VOICE_PATH.toString()))));
                    v.addElement(new FileInputStream(bkc));
                }
                bufferedWriter.write(Integer.toString(i));
                bufferedWriter.newLine();
                start = finish;
                Date d1=new Date(start);
                finish = finish + (Long.parseLong(wordPath.get(VoiceKey.VOICE_DURATION.toString())) + gap) * rep;
                Date d2=new Date(finish);
                bufferedWriter.write(simpleDateFormat.format(d1) + " --> " + simpleDateFormat.format(d2));
                bufferedWriter.newLine();
                bufferedWriter.write(words.getString(i));
                bufferedWriter.newLine();
                bufferedWriter.newLine();
            }

            bufferedWriter.close();

            srtPath = srtFile.getAbsolutePath();

            mp3 = new SequenceInputStream(v.elements());
            mp3File = new File(saveWordPah + "/" + md5 + ".mp3");
            if (mp3File.exists()) {
                mp3File.delete();
            }
            mp3File.createNewFile();
            outputMP3 = new FileOutputStream(mp3File);
            while ((n = mp3.read(b)) != -1){
                outputMP3.write(b, 0, n);
            }

            mp3Path = mp3File.getAbsolutePath();

        } catch (Exception e) {
            // Returning waits until after the finally cleanup; the status check below picks which
            // result to build.
            status = false;
        } finally {
            try {
                if(mp3 != null){
                    mp3.close();
                } else {
                    for (InputStream in : v) {
                        in.close();
                    }
                }
                if(outputMP3 != null){
                    outputMP3.close();
                }
                if(outputSRT != null){
                    outputSRT.close();
                }
            } catch (IOException e) {}
            File voiceDir = new File(FileUtil.getSecondaryDir(activity) + "/lmkz/data/voice");
            if (voiceDir.exists()) {
                CommonUtils.getInstance().deleteRecursively(voiceDir);
            }
        }

        // Only a completed build reaches the metadata read, so the .mp3 path is set here.
        if (status) {

            Uri uri = Uri.parse("file://" + mp3Path);
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(MainApplication.getInstance().getApplicationContext(), uri);
            int duration = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            try { mmr.release(); } catch (IOException e) {}
            WritableMap result = new WritableNativeMap();
            result.putString(VoiceKey.VOICE_NAME.toString(), md5);
            result.putString(VoiceKey.VOICE_DAT.toString(), datPath);
            result.putString(VoiceKey.VOICE_MP3.toString(), mp3Path);
            result.putString(VoiceKey.VOICE_SRT.toString(), srtPath);
            result.putString(VoiceKey.VOICE_POSTER.toString(), bgPath);
            result.putString(VoiceKey.VOICE_DURATION.toString(), String.valueOf(duration));
            return result;
        } else {
            WritableMap result = new WritableNativeMap();
            result.putString(VoiceKey.VOICE_MP3.toString(), "");
            return result;
        }
    }

    /**
     * Decodes one base64 clip into the fixed file aaa.mp3 in the primary voice directory,
     * replacing it on every call, and returns its path and duration in milliseconds. On failure it
     * returns only an empty path entry.
     */
    public static WritableMap saveBase64Voice(Activity activity, String base64) {
        String fileName = "";
        RandomAccessFile os = null;
        InputStream is = null;
        File file = null;
        try {
            String dirS = FileUtil.getPrimaryDir(activity) + "/lmkz/data/voice";
            File voiceDir = new File(dirS);
            if (!voiceDir.exists()) {
                voiceDir.mkdirs();
            }
            file = new File(dirS + "/aaa.mp3");
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            os = new RandomAccessFile(file, "rw");
            is = new ByteArrayInputStream(Base64.decode(base64, Base64.DEFAULT));
            // A 102400-byte buffer (10240 * 10) copies the decoded bytes, which are already fully
            // held in memory.
            byte[] buffer = new byte[10240 * 10];
            int length = 0;
            while((length = is.read(buffer)) != -1){
                os.write(buffer, 0, length);
            }
            fileName = file.getAbsolutePath();
        } catch (Exception e) {
            WritableMap result = new WritableNativeMap();
            result.putString(VoiceKey.VOICE_PATH.toString(), "");
            return result;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {}
        }
        // The duration is read from the file just written, so it matches the stored clip.
        Uri uri = Uri.parse("file://" + fileName);
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(MainApplication.getInstance().getApplicationContext(), uri);
        int duration = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        try { mmr.release(); } catch (IOException e) {}

        WritableMap result = new WritableNativeMap();
        result.putString(VoiceKey.VOICE_PATH.toString(), fileName);
        result.putString(VoiceKey.VOICE_DURATION.toString(), String.valueOf(duration));

        return result;
    }

    /**
     * Writes one word's decoded base64 clip into the secondary voice directory and returns its
     * path and duration in milliseconds. Exceptions while writing are swallowed, leaving the path
     * empty before the metadata read below.
     */
    private static HashMap<String, String> writeWordAudio(Activity activity, String word, String base64) {
        String fileName = "";
        RandomAccessFile os = null;
        InputStream is = null;
        File file = null;
        try {
            String dirS = FileUtil.getSecondaryDir(activity) + "/lmkz/data/voice";
            File voiceDir = new File(dirS);
            if (!voiceDir.exists()) {
                voiceDir.mkdirs();
            }
            // The file name comes from CommonUtils.md5 of the word, so the same word always maps
            // to the same file, and a repeated word rewrites it.
            file = new File(dirS + "/" + CommonUtils.getInstance().md5(word) + ".mp3");
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            os = new RandomAccessFile(file, "rw");
            is = new ByteArrayInputStream(Base64.decode(base64, Base64.DEFAULT));
            byte[] buffer = new byte[10240 * 10];
            int length = 0;
            while((length = is.read(buffer)) != -1){
                os.write(buffer, 0, length);
            }
            fileName = file.getAbsolutePath();
        } catch (Exception e) {
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
            }
        }
        // The duration read here feeds the cue end times in the build methods.
        Uri uri = Uri.parse("file://" + fileName);
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(MainApplication.getInstance().getApplicationContext(), uri);
        int duration = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        try { mmr.release(); } catch (IOException e) {}

        HashMap<String, String> result = new HashMap<>();
        result.put(VoiceKey.VOICE_PATH.toString(), fileName);
        result.put(VoiceKey.VOICE_DURATION.toString(), String.valueOf(duration));

        return result;
    }

    /**
     * String keys shared by the React maps read and written above; toString returns the short key,
     * which is why every lookup calls toString().
     */
    enum VoiceKey {
        VOICE_LANG("lang"),
        VOICE_CATEGORY("category"),
        VOICE_NAME("name"),
        VOICE_REPEAT("repeat"),
        VOICE_GAP("gap"),
        VOICE_WORDS("words"),
        VOICE_MD5("md5"),
        VOICE_PATH("path"),
        VOICE_DURATION("duration"),
        VOICE_DAT("dat"),
        VOICE_MP3("mp3"),
        VOICE_SRT("srt"),
        VOICE_MP3R("mp3R"),
        VOICE_SRTR("srtR"),
        VOICE_POSTER("poster");

        private String strValue;

        VoiceKey(String strVal) {
            this.strValue = strVal;
        }

        @Override
        public final String toString() {
            return strValue;
        }
    }
}
