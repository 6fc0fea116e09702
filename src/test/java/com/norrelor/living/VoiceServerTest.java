/*
 * Tests the voice module, which turns base64 MP3 word sounds into one joined sound with SRT
 * subtitles and a poster image. saveVoice stores the word map under the request's md5, and
 * readWordMap, getCachedVoice and shuffleAndSaveVoice find words only in what was saved. Durations
 * are checked as a 1128 ms lead-in plus, for each word and each repeat, 120 ms of sound and a gap
 * that grows with the gap setting.
 */
package com.norrelor.living;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableMap;
import com.norrelor.lmkz.modules.gcloud.VoiceServerModule;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

public class VoiceServerTest extends AppTest {
    /**
     * Every request carries this md5, which ties each read to the set saveVoice stored.
     */
    private static final String MD5 = "0cc175b9c0f1b6a831c399e269772661";
    /** A word's sound: five silent MP3 frames of 24 ms. */
    private static final String WORD;

    static {
        // Five frames of 96 bytes give 480 bytes, and 5 × 24 ms gives 120 ms of sound.
        byte[] frames = new byte[96 * 5];
        // Each frame begins with the same four header bytes, and the rest stays zero.
        for (int i = 0; i < frames.length; i += 96) {
            frames[i] = (byte) 0xFF;
            frames[i + 1] = (byte) 0xFB;
            frames[i + 2] = 0x14;
            frames[i + 3] = (byte) 0xC0;
        }
        WORD = Base64.getEncoder().encodeToString(frames);
    }

    /**
     * Builds a request with lang en, the words as an array, the shared md5, and gap and repeat as
     * strings.
     */
    private static ReadableNativeMap request(String gap, String repeat, String... words) {
        ReadableNativeMap data = new ReadableNativeMap();
        ReadableNativeArray list = new ReadableNativeArray();
        list.addAll(Arrays.asList(words));
        data.put("lang", "en");
        data.put("words", list);
        data.put("md5", MD5);
        data.put("gap", gap);
        data.put("repeat", repeat);
        return data;
    }

    /**
     * Runs one module method by name and returns its resolved map, or null when the method
     * resolved with none. saveVoice also gets a word map with sounds for apple and pear only, and
     * any other name runs shuffleAndSaveVoice.
     */
    private WritableMap call(String method, ReadableNativeMap data) {
        VoiceServerModule voice = module("VoiceServer");
        Result result = new Result();
        if (method.equals("saveVoice")) {
            ReadableNativeMap wordMap = new ReadableNativeMap();
            wordMap.put("apple", WORD);
            wordMap.put("pear", WORD);
            voice.saveVoice(data, wordMap, result);
        } else if (method.equals("readWordMap")) {
            voice.readWordMap(data, result);
        } else if (method.equals("getCachedVoice")) {
            voice.getCachedVoice(data, result);
        } else {
            voice.shuffleAndSaveVoice(data, result);
        }
        return (WritableMap) result.value;
    }

    private static List<String> lines(String path) throws Exception {
        return Files.readAllLines(new File(path).toPath());
    }

    @Test
    public void voicesAreSavedReadJoinedAndShuffled() throws Exception {
        WritableMap saved = call("saveVoice", request("2", "1", "apple", "pear"));
        // The lead-in, then each word (120 ms) and its gap
        assertEquals(Integer.toString(1128 + 2 * (120 + 2136)), saved.getString("duration"));
        // Cues are numbered from 0, and each cue runs from its word's start to the end of its gap:
        // apple 1128 to 3384, pear 3384 to 5640.
        assertEquals(Arrays.asList("0", "00:00:01,128 --> 00:00:03,384", "apple", "", "1", "00:00:03,384 --> 00:00:05,640", "pear", ""),
                lines(saved.getString("srt")));
        assertTrue(new File(saved.getString("poster")).exists());

        WritableMap words = call("readWordMap", request("2", "1", "pear", "plum"));
        assertEquals(WORD, words.getString("pear"));
        // Only words in the stored map come back: pear is there, plum is not.
        assertEquals(1, words.toHashMap().size());
        // When no requested word is stored, the result value is null.
        assertNull(call("readWordMap", request("2", "1", "plum")));

        WritableMap cached = call("getCachedVoice", request("2", "1", "pear"));
        // One word gives 1128 + 120 + 2136 = 3384.
        assertEquals(Integer.toString(1128 + 120 + 2136), cached.getString("duration"));

        WritableMap shuffled = call("shuffleAndSaveVoice", request("2", "1", "apple", "pear"));
        List<String> srt = lines(shuffled.getString("srtR"));
        // Entries 2 and 6 of the SRT are the two cue texts; either order passes as long as both
        // words appear.
        assertTrue(srt.get(2).equals("apple") ? srt.get(6).equals("pear") : srt.get(6).equals("apple"));
        // Shuffling changes only the order, so the total duration is unchanged.
        assertEquals(saved.getString("duration"), shuffled.getString("duration"));

        Result base64 = new Result();
        ((VoiceServerModule) module("VoiceServer")).saveBase64Voice(WORD, base64);
        // The decoded five frames last 120 ms, and the saved file holds exactly the decoded bytes.
        assertEquals("120", ((WritableMap) base64.value).getString("duration"));
        assertEquals(Base64.getDecoder().decode(WORD).length, new File(((WritableMap) base64.value).getString("path")).length());
    }

    @Test
    public void failedBuildsResolveWithAnEmptyPath() {
        // A shuffle with no saved word map; a word without its sound in the word map; bad base64
        assertEquals("", call("shuffleAndSaveVoice", request("2", "1", "apple")).getString("mp3R"));
        // plum has no sound in the word map given to saveVoice, so the build fails and mp3 is
        // empty.
        assertEquals("", call("saveVoice", request("2", "1", "apple", "plum")).getString("mp3"));
        Result base64 = new Result();
        ((VoiceServerModule) module("VoiceServer")).saveBase64Voice("not base64!", base64);
        // Input that is not base64 resolves with an empty path.
        assertEquals("", ((WritableMap) base64.value).getString("path"));
    }

    @Test
    public void subtitleTimesFollowGapAndRepeat() throws Exception {
        // Saves apple once so that each getCachedVoice below rebuilds from the stored set.
        call("saveVoice", request("2", "1", "apple"));
        // One word of 120 ms after the lead-in of 1128 ms: the end is also the joined sound's length
        String[][] cases = {{"2", "1", "00:00:03,384", "3384"}, {"3", "1", "00:00:04,392", "4392"},
                {"4", "1", "00:00:05,520", "5520"}, {"2", "2", "00:00:05,640", "5640"}};
        // Traced: gap 2 ends at 1128 + 120 + 2136 = 3384, gap 3 at 4392, and gap 4 at 5520. Repeat
        // 2 with gap 2 plays the word and its gap twice within one cue: 1128 + 2 × 2256 = 5640.
        for (String[] c : cases) {
            WritableMap voice = call("getCachedVoice", request(c[0], c[1], "apple"));
            assertEquals("00:00:01,128 --> " + c[2], lines(voice.getString("srt")).get(1));
            assertEquals(c[3], voice.getString("duration"));
        }
    }
}
