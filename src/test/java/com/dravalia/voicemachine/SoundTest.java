/*
 * Robolectric tests of recording, playback and effects, observed through the toggles, the level
 * needle and peak LED, the wake lock and the WAVE files the app writes. A fake microphone from
 * AppTestBase supplies constant samples, a shadow makes AudioRecord's native setup fail to model a
 * missing microphone, and playback time passes by idling the main looper for set durations.
 * Effects are checked by sending and reading SEND back, comparing each sample with formulas
 * computed here.
 */
package com.dravalia.voicemachine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.media.AudioRecord;
import android.os.Parcel;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

public class SoundTest extends AppTestBase
{
    private boolean checked(int id)
    {
        return ((ToggleButton) view(id)).isChecked();
    }

    private float needle()
    {
        // Private field read by reflection; the tests expect -33 at rest.
        return ReflectionHelpers.getField(view(R.id.AnalogVU), "needle_rotate");
    }

    private boolean peakLit()
    {
        Drawable led = view(R.id.led_peak).getBackground();
        // Lit means the background was created from the red-on drawable resource.
        return shadowOf(led).getCreatedFromResId() == R.drawable.led_red_on;
    }

    private static boolean wakeLockHeld()
    {
        // Only the most recently created wake lock is checked; recording and playing must hold it
        // and stopping must release it.
        return ShadowPowerManager.getLatestWakeLock().isHeld();
    }

    /** A loud sound for the level to show: a ramp at full scale at its start. */
    private static short[] loud(int length)
    {
        short[] samples = ramp(length);
        // Every 50th sample is set to 32000, e.g. indexes 0, 50 and 100, so peaks recur through
        // the whole sound.
        for (int i = 0; i < length; i += 50)
            samples[i] = 32000;
        return samples;
    }

    private static short reversedAndDistorted(short[] sound, int i)
    {
        // Reverses first and then modulates: output i takes sound[length - 1 - i] times a 130 Hz
        // sine at 11025 Hz. The phase is rounded to float before sin and the short cast truncates
        // toward zero, matching the sent samples exactly.
        return (short) (sound[sound.length - 1 - i] * Math.sin((float) (2 * Math.PI * (130f / 11025)) * i));
    }

    @Test
    public void recordWritesTheMicrophoneToTheTempWavAndReloadsIt() throws Exception
    {
        // Each read gives less than the recorder's buffer; only what was read may be written.
        microphone((short) -32000, 1000);
        startAccepted();
        click(R.id.toggle_record);
        assertTrue(checked(R.id.toggle_record));
        assertTrue(wakeLockHeld());
        // 20000 bytes is about 10000 samples, under a second of audio at 11025 Hz.
        waitFor(() -> file(TMP).length() > 20000 && peakLit());
        assertEquals(31, needle(), 0);

        click(R.id.toggle_record);
        assertFalse(checked(R.id.toggle_record));
        assertFalse(wakeLockHeld());
        assertFalse(peakLit());
        // Stopping sets the needle back to its resting -33 and turns the LED off.
        assertEquals(-33, needle(), 0);

        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file(TMP).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Checks the header fields: RIFF size is data + 36, format 1 at offset 22, rate at 24,
        // bits at 34 and data size at 40.
        int dataLength = wav.capacity() - 44;
        assertEquals(dataLength + 36, wav.getInt(4));
        assertEquals(1, wav.getShort(22));
        assertEquals(11025, wav.getInt(24));
        assertEquals(16, wav.getShort(34));
        assertEquals(dataLength, wav.getInt(40));
        short[] recorded = readWav(TMP);
        // 2205 samples is 0.2 s at 11025 Hz.
        assertTrue(recorded.length >= 2205);
        for (short sample : recorded)
            assertEquals(-32000, sample);

        send();
        // Send copies the recording unchanged while no effect is on.
        assertArrayEquals(recorded, readWav(SEND));
    }

    @Test
    public void recordingStopsItselfAtSixtySeconds() throws Exception
    {
        startAccepted();
        click(R.id.toggle_record);
        waitFor(() -> !checked(R.id.toggle_record));
        // Sixty seconds at 11025 Hz is 661500 samples.
        assertTrue(readWav(TMP).length >= 60 * 11025);
    }

    @Test
    public void stereoRecordingOpensTheMicrophoneInStereo()
    {
        microphone((short) 1000, Integer.MAX_VALUE);
        // Built directly, without the activity, only to read the channel count of the AudioRecord
        // it opens.
        AudioRecorder recorder = new AudioRecorder(2, 11025, true, 5, 60);
        recorder.setFilename(TMP);
        recorder.start();
        assertEquals(2, ((AudioRecord) ReflectionHelpers.getField(recorder, "recordInstance")).getChannelCount());
        recorder.stop();
    }

    /** A phone whose microphone cannot be opened. */
    @Implements(AudioRecord.class)
    public static class NoMicrophone
    {
        @Implementation
        protected int native_setup(Object record, Object attributes, int[] sampleRate, int channelMask,
                int channelIndexMask, int audioFormat, int buffSizeInBytes, int[] sessionId, Parcel attributionSource,
                long nativeRecord, int maxSharedAudioHistoryMs, int halInputFlags)
        {
            // An error from the native setup leaves the AudioRecord uninitialized.
            return AudioRecord.ERROR;
        }
    }

    @Test
    @Config(shadows = NoMicrophone.class)
    public void recordWithoutAMicrophoneDoesNotStart() throws Exception
    {
        startAccepted();
        click(R.id.toggle_record);
        // Gives a failed start time to act before checking that no wake lock is held and no file
        // was written.
        Thread.sleep(100);
        assertFalse(wakeLockHeld());
        assertFalse(file(TMP).exists());
    }

    @Test
    public void playAndRecordStopEachOther() throws Exception
    {
        microphone((short) 1000, Integer.MAX_VALUE);
        startAccepted();
        click(R.id.toggle_play);
        // Starting recording while playing stops playback, and starting playback while recording
        // stops the recording.
        click(R.id.toggle_record);
        assertFalse(checked(R.id.toggle_play));
        assertTrue(checked(R.id.toggle_record));
        waitFor(() -> file(TMP).length() > 10000);
        click(R.id.toggle_play);
        assertTrue(checked(R.id.toggle_play));
        assertFalse(checked(R.id.toggle_record));
    }

    @Test
    public void playFollowsThePlayStateAndLevel()
    {
        // 11025 samples last one second, so by 150 ms peaks are showing and after another 1000 ms
        // playback has ended on its own.
        writeWav(TMP, loud(11025));
        startAccepted();
        click(R.id.toggle_play);
        assertTrue(checked(R.id.toggle_play));
        assertTrue(wakeLockHeld());
        idleFor(150);
        assertTrue(peakLit());
        assertTrue(needle() > 20);

        idleFor(1000);
        assertFalse(checked(R.id.toggle_play));
        assertFalse(wakeLockHeld());
        assertEquals(-33, needle(), 0);
    }

    @Test
    public void loopStartsAgainAtTheEnd()
    {
        writeWav(TMP, loud(11025));
        startAccepted();
        click(R.id.toggle_loop);
        click(R.id.toggle_play);
        // 2.5 s is more than two passes of the one-second sound, yet playback is still on.
        idleFor(2500);
        assertTrue(checked(R.id.toggle_play));
        idleFor(100);
        assertTrue(peakLit());
        click(R.id.toggle_play);
        assertFalse(wakeLockHeld());
    }

    @Test
    public void stereoSoundStopsAtItsEnd()
    {
        startAccepted();
        AudioPlayback stereo = new AudioPlayback(main, 2, 11025, true, 5);
        // 22050 values for two channels make one second of sound, so it has stopped by 1.5 s.
        stereo.loadArrayAudio(ramp(2 * 11025));
        stereo.play();
        idleFor(1500);
        assertFalse(stereo.isPlaying());
    }

    /** Switches an effect on while the sound plays and returns what Send then writes. */
    private short[] sendWithEffect(short[] sound, int toggle, Runnable thenDo) throws Exception
    {
        writeWav(TMP, sound);
        startAccepted();
        click(R.id.toggle_play);
        // Switching an effect on during playback starts a processing pass, which waitForProcessing
        // joins before Send reads the result.
        click(toggle);
        thenDo.run();
        waitForProcessing();
        send();
        return readWav(SEND);
    }

    @Test
    public void reverseReversesWhatIsSent() throws Exception
    {
        short[] sound = ramp(3000);
        short[] sent = sendWithEffect(sound, R.id.toggle_reverse, () -> {});
        for (int i = 0; i < sound.length; i++)
            assertEquals(sound[sound.length - 1 - i], sent[i]);
    }

    @Test
    public void distortionRingModulatesAtTheReleasedFrequency() throws Exception
    {
        short[] sound = ramp(3000);
        short[] sent = sendWithEffect(sound, R.id.toggle_distortenable, () -> {
            SeekBar distort = view(R.id.seek_distort);
            distort.setProgress(50);
            // setProgress does not fire onStopTrackingTouch, so it is called here as a lifted
            // finger would; progress 50 is expected to give 150 Hz.
            shadowOf(distort).getOnSeekBarChangeListener().onStopTrackingTouch(distort);
        });
        for (int i = 0; i < sound.length; i++)
            assertEquals((short) (sound[i] * Math.sin((float) (2 * Math.PI * (150f / 11025)) * i)), sent[i]);
    }

    @Test
    public void speedSetsThePlaybackRateAndResetRestoresIt() throws Exception
    {
        writeWav(TMP, loud(11025));
        startAccepted();
        ((SeekBar) view(R.id.seek_speed)).setProgress(100);
        click(R.id.toggle_play);
        idleFor(600);
        assertFalse(checked(R.id.toggle_play));

        send();
        assertEquals(22050, sampleRate(SEND));
        // Integer division makes 11025 * 22050 / 17250 equal to 14092, so 14093 samples.
        assertEquals(11025 * 22050 / 17250 + 1, readWav(SEND).length);
        click(R.id.button_reset);
        // Reset returns speed to 50, after which the sent file is again 11025 Hz with the original
        // length.
        assertEquals(50, ((SeekBar) view(R.id.seek_speed)).getProgress());
        send();
        assertEquals(11025, sampleRate(SEND));
        assertEquals(11025, readWav(SEND).length);
    }

    @Test
    public void settingsAreKeptAndPlaybackFollowsThem() throws Exception
    {
        short[] sound = ramp(3000);
        writeWav(TMP, sound);
        startAccepted();
        click(R.id.toggle_loop);
        click(R.id.toggle_reverse);
        click(R.id.toggle_distortenable);
        ((SeekBar) view(R.id.seek_distort)).setProgress(30);
        ((SeekBar) view(R.id.seek_speed)).setProgress(20);
        // Full teardown, so the values seen after start() must come from the app's stored
        // settings, not from the old views.
        controller.pause().stop().destroy();

        start();
        assertTrue(checked(R.id.toggle_loop) && checked(R.id.toggle_reverse) && checked(R.id.toggle_distortenable));
        assertEquals(30, ((SeekBar) view(R.id.seek_distort)).getProgress());
        assertEquals(20, ((SeekBar) view(R.id.seek_speed)).getProgress());
        send();
        short[] sent = readWav(SEND);
        // Each output sample advances about 0.730 input samples, so 3000 samples give ceil(3000 /
        // 0.7302) = 4109.
        double step = 8050 / 11025.0;
        assertEquals((int) Math.ceil(sound.length / step), sent.length);
        for (int k = 0; k < sent.length; k++)
        {
            double pointer = k * step;
            int x = (int) pointer;
            double y = reversedAndDistorted(sound, x);
            // Linear interpolation between neighbouring processed samples, with 0 past the end;
            // e.g. k = 1 gives pointer 0.730 between indexes 0 and 1. A tolerance of 1 allows for
            // rounding.
            double y2 = x + 1 < sound.length ? reversedAndDistorted(sound, x + 1) : 0;
            assertEquals(y + (pointer - x) * (y2 - y), sent[k], 1);
        }
    }

    @Test
    public void analogVUDrawsBackgroundNeedleFrontAndName()
    {
        startAccepted();
        AnalogVU madeInCode = new AnalogVU(main);
        madeInCode.setText(main.getString(R.string.app_name));
        List<String> drawn = new ArrayList<>();
        // A canvas that records calls instead of drawing: bitmaps by size, the needle's angle and
        // where the pivot lands, and text drawn on a path.
        Canvas canvas = new Canvas(Bitmap.createBitmap(224, 227, Bitmap.Config.ARGB_8888))
        {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint)
            {
                drawn.add(bitmap.getWidth() + "x" + bitmap.getHeight());
            }

            @Override
            public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint)
            {
                // The point (2, 133) of the needle bitmap must land at 114, 203 at every angle,
                // showing the needle turns about that point.
                float[] pivot = {2, 133};
                float[] values = new float[9];
                matrix.mapPoints(pivot);
                matrix.getValues(values);
                // For a rotation, values[0] is the cosine and values[3] the sine, so atan2 gives
                // the angle in degrees.
                drawn.add("needle " + Math.round(Math.toDegrees(Math.atan2(values[3], values[0])))
                        + " at " + pivot[0] + "," + pivot[1]);
            }

            @Override
            public void drawTextOnPath(String text, Path path, float hOffset, float vOffset, Paint paint)
            {
                drawn.add(text);
            }
        };
        List<String> expected = new ArrayList<>();
        for (AnalogVU vu : new AnalogVU[] {view(R.id.AnalogVU), madeInCode})
            for (int level : new int[] {-5, 0, 50, 100, 150})
            {
                // Levels -5, 0, 50, 100 and 150 are expected to give -33, -33, 0, 33 and 33
                // degrees: clamped at both ends with 50 upright.
                vu.setVolume(level);
                vu.draw(canvas);
            }
        // Two rounds because the inflated meter and the one built in code must draw identical
        // sequences.
        for (int i = 0; i < 2; i++)
            for (int angle : new int[] {-33, -33, 0, 33, 33})
                expected.addAll(Arrays.asList("224x227", "needle " + angle + " at 114.0,203.0", "224x227", "VOICE MACHINE"));
        assertEquals(expected, drawn);
    }
}
