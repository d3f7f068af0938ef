/*
 * Tests the sound side of AudioService, the So held in AudioService.inst.so. It covers analysis of
 * a played track, loudness normalization, equalizer and bass boost on each player's session, text
 * to speech, and Bluetooth route events. setUp writes a 24-second clicks file and a 24-second tone
 * into a temporary folder for the page. play starts a song and waits until the service's active
 * player is playing, and so() then reads the effect slots from the running service.
 */
package com.syleria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import androidx.media3.exoplayer.ExoPlayer;
import com.syleria.stubs.YoutubeStandIn;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Optional;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Sound through the page: track analysis, normalization, EQ, text to speech, Bluetooth route. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundTest.PresetEqualizer.class)
public class SoundTest {
    private WebPage page;

    /** A device's equalizer engine with two named presets (Robolectric's has none). */
    @Implements(Equalizer.class)
    public static class PresetEqualizer extends ShadowEqualizer {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
            // Setting the order on a duplicate leaves the caller's buffer untouched.
            ByteBuffer k = key.duplicate().order(ByteOrder.nativeOrder());
            int param = k.getInt(0); // 7: PARAM_NUM_PRESETS, 8: PARAM_GET_PRESET_NAME (preset)
            if (param == 7) return Optional.of(ByteBuffer.allocate(2).order(ByteOrder.nativeOrder()).putShort(0, (short) 2));
            if (param == 8) return Optional.of(ByteBuffer.wrap((k.getInt(4) == 0 ? "Normal\0" : "Rock\0").getBytes()));
            return super.getDefaultParameter(key);
        }
    }

    @Before
    public void setUp() throws Exception {
        File dir = Files.createTempDirectory("songs").toFile();
        YoutubeStandIn.writeClicks(new File(dir, "Clicks.wav"), 24, 22050, 120);
        YoutubeStandIn.writeTone(new File(dir, "Tone.wav"), 24, 22050, 440);
        page = WebPage.open(dir);
    }

    @After
    public void tearDown() {
        page.close();
    }

    /** A plugin call with the page's options (lenient JSON). */
    private JSONObject call(String method, String options) throws Exception {
        JSONObject r = page.call("AudioBackground", method, new JSONObject(options));
        // The call must report success. It returns its data, which may be null.
        assertTrue(String.valueOf(r), r != null && r.getBoolean("success"));
        return r.optJSONObject("data");
    }

    private ExoPlayer play(String title) throws Exception {
        call("playNative", "{videoId: '" + YoutubeStandIn.idFor(title) + "'}");
        // Polls for up to 10 s until a player exists and is playing.
        assertTrue(page.until(() -> AudioService.inst != null && AudioService.inst.jugadorActiu() != null
                && AudioService.inst.jugadorActiu().isPlaying(), 10_000));
        return AudioService.inst.jugadorActiu();
    }

    /** The sound part of the running service. */
    private static So so() {
        return AudioService.inst.so;
    }

    @Test
    public void analysisOfAPlayedSongIsSavedAndReadBack() throws Exception {
        String id = YoutubeStandIn.idFor("Clicks");
        play("Clicks");
        page.run(21_500); // TrackAnalyzer wants 20 s of audio
        // Ids with no saved analysis are left out of the result.
        JSONObject all = call("getTrackAnalysis", "{ids: ['" + id + "', 'unknown1234']}");
        JSONObject a = all.getJSONObject(id);
        // The bpm is within 2 of the 120 clicks per minute. ona must be made only of characters in
        // the range '0' to 'o'.
        assertEquals(120, a.getInt("bpm"), 2);
        assertEquals(-20.9, a.getDouble("db"), 1.0);
        assertTrue(a.getString("ona"), a.getString("ona").matches("[0-o]+"));
        assertFalse(all.has("unknown1234"));
    }

    @Test
    public void normalizationTurnsALoudSongDownToTheTarget() throws Exception {
        String id = YoutubeStandIn.idFor("Tone");
        ExoPlayer p = play("Tone");
        page.run(21_500);
        double db = call("getTrackAnalysis", "{ids: ['" + id + "']}").getJSONObject(id).getDouble("db"); // sine at half scale: about -9 dB
        assertEquals(-9.0, db, 0.5);
        assertEquals(1f, p.getVolume(), 0f);
        call("setNormalize", "{on: true}");
        page.run(50);
        // The volume becomes 10^((OBJECTIU_DB - db)/20). For example, a target 6 dB below the
        // song's level gives 10^(-6/20), about 0.5.
        assertEquals(Math.pow(10, (So.OBJECTIU_DB - db) / 20), p.getVolume(), 0.01);
        call("setNormalize", "{on: false}");
        page.run(50);
        // Turning normalization off puts the volume back to 1.
        assertEquals(1f, p.getVolume(), 0f);
    }

    @Test
    public void eqSettingsGoToTheEffectsOfThePlayersSession() throws Exception {
        ExoPlayer p = play("Tone");
        call("setEq", "{preset: 'custom', bands: [3, 0, -3, 0, 3], bass: 500}");
        page.run(50);
        So so = so();
        // So keeps two slots across jug, eq and bb, and the slot whose player is p holds that
        // session's effects.
        Equalizer eq = so.eq[so.jug[0] == p ? 0 : 1];
        BassBoost bass = so.bb[so.jug[0] == p ? 0 : 1];
        assertTrue(eq.getEnabled() && bass.getEnabled());
        short[] mb = {300, 0, -300, 0, 300};
        // Band values in dB become millibels, so 3 becomes 300.
        for (short b = 0; b < 5; b++) assertEquals(mb[b], eq.getBandLevel(b));
        assertEquals(500, bass.getRoundedStrength());

        // kept for the next song
        p = play("Clicks");
        // The new song may be on the other slot, so the slot is looked up again.
        int s = so.jug[0] == p ? 0 : 1;
        eq = so.eq[s];
        assertTrue(eq.getEnabled());
        assertEquals(-300, eq.getBandLevel((short) 2));

        // 'Rock' is index 1 among PresetEqualizer's names, and with no bass given the bass boost
        // is turned off.
        call("setEq", "{preset: 'Rock'}");
        page.run(50);
        assertEquals(1, eq.getCurrentPreset());
        assertFalse(so.bb[s].getEnabled());
        // off disables both effects even when bass is given.
        call("setEq", "{preset: 'off', bass: 500}");
        page.run(50);
        assertFalse(eq.getEnabled() || so.bb[s].getEnabled());
    }

    @Test
    public void speechSaysWhenDoneOrWhenTheLanguageIsMissing() throws Exception {
        page.listen("AudioBackground", "ttsDone");
        // Only Spanish is made available, so the later German request fails.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es"));
        call("speak", "{text: 'hola', lang: 'es'}");
        page.until(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null, 1_000);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is up
        JSONObject done = page.await("ttsDone", 2_000);
        assertTrue(done.getBoolean("ok"));
        assertEquals("es", done.getString("lang"));
        assertEquals("hola", shadowOf(tts).getLastSpokenText());

        // German was never added, so ttsDone reports ok false.
        call("speak", "{text: 'hallo', lang: 'de'}");
        done = page.await("ttsDone", 2_000);
        assertFalse(done.getBoolean("ok"));
        assertEquals("de", done.getString("lang"));
    }

    @Test
    public void bluetoothOutputComingAndGoingIsTold() throws Exception {
        page.listen("AudioBackground", "audioRoute");
        ExoPlayer p = play("Tone");
        ShadowAudioManager am = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager.class));
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build();
        // The shadow runs every device callback on the caller's thread, ignoring its handler;
        // ExoPlayer's own callback must run on its playback thread, so devices change there.
        Handler playback = new Handler(p.getPlaybackLooper());
        playback.post(() -> am.addOutputDevice(headset, true));
        // Adding the A2DP device reports bluetooth true while playback goes on, and removing it
        // reports false.
        assertTrue(page.await("audioRoute", 1_000).getBoolean("bluetooth"));
        assertTrue(p.isPlaying());
        playback.post(() -> am.removeOutputDevice(headset, true));
        assertFalse(page.await("audioRoute", 1_000).getBoolean("bluetooth"));
    }
}
