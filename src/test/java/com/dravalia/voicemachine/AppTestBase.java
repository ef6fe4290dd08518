/*
 * Shared base for the Robolectric tests: mounted storage is set before each test,
 * ActivityVoiceMachine is started through a controller kept in fields, and the app is driven by
 * clicks each followed by draining the main looper. Background work is awaited either by polling
 * with short sleeps between looper runs or by joining a thread read through reflection. Helpers
 * write and read WAVE files with the app's own StreamedWavOut and WavIn, and replace the
 * microphone with a constant source.
 */
package com.dravalia.voicemachine;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app on a phone with mounted storage, as a user would, and reads what it shows and writes. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
    /**
     * Paths relative to external storage for the working recording and for the copy the tests
     * expect Send to write.
     */
    static final String DIR = "VoiceMachine/";
    static final String TMP = DIR + "voicemachine_tmp.wav";
    static final String SEND = DIR + "voicemachine_send.wav";

    ActivityController<ActivityVoiceMachine> controller;
    ActivityVoiceMachine main;

    @Before
    public void mountStorage()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    ActivityVoiceMachine start()
    {
        // setup() runs create, start and resume; idle() then lets dialogs posted during start-up
        // appear.
        controller = Robolectric.buildActivity(ActivityVoiceMachine.class).setup();
        idle();
        return main = controller.get();
    }

    /** Starts the app and accepts the agreement through its button. */
    ActivityVoiceMachine startAccepted()
    {
        start();
        // The latest alert must be the agreement, which holds only while no accepted flag is
        // stored, as at the start of each test.
        clickDialog(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        return main;
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until a background job of the app has done what it waits for. */
    static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        // Up to 1000 rounds of 10 ms sleep plus a looper run, about ten seconds, before giving up.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            idle();
        }
        // Checked once more so a condition that turns true on the last round still passes.
        if (!done.getAsBoolean())
            throw new AssertionError("timed out");
    }

    /** Waits for the playback's effects pass that a toggle started. */
    void waitForProcessing() throws InterruptedException
    {
        // Depends on the private field names playback and processAudioThread; join waits for the
        // effects pass to end and idle then runs the UI updates it posted.
        Object playback = ReflectionHelpers.getField(main, "playback");
        ((Thread) ReflectionHelpers.getField(playback, "processAudioThread")).join();
        idle();
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(int id)
    {
        // The unchecked cast lets callers assign to any View type; a wrong type fails with
        // ClassCastException at the assignment.
        return (T) main.findViewById(id);
    }

    void click(int id)
    {
        view(id).performClick();
        idle();
    }

    static void clickDialog(AlertDialog dialog, int button)
    {
        dialog.getButton(button).performClick();
        idle();
    }

    static Dialog latestDialog()
    {
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static File file(String relative)
    {
        return new File(Environment.getExternalStorageDirectory(), relative);
    }

    static void writeWav(String relative, short[] samples)
    {
        // Mono, 11025 Hz, 16-bit: the format the tests check recordings against.
        StreamedWavOut out = new StreamedWavOut(relative, 1, 11025, 16);
        out.writeBuffer(samples);
        out.close();
    }

    static short[] readWav(String relative)
    {
        WavIn in = new WavIn(relative);
        return in.byteArraytoShortArray(in.load());
    }

    static int sampleRate(String relative) throws IOException
    {
        try (RandomAccessFile wav = new RandomAccessFile(file(relative), "r"))
        {
            // Offset 24 holds the sample rate in the header StreamedWavOut writes.
            wav.seek(24);
            return Integer.reverseBytes(wav.readInt());
        }
    }

    /** Presses Send and waits for the chooser; returns the intent it offers. */
    Intent send() throws InterruptedException
    {
        view(R.id.button_send).performClick();
        // No idle here because waitFor runs the looper; peek leaves the intent recorded for the
        // get that follows.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    /** The microphone hears this sample over and over; a read every 5 ms gives at most bytesPerRead bytes. */
    static void microphone(short sample, int bytesPerRead)
    {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource()
        {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking)
            {
                // Models a microphone that returns less than asked, e.g. a 4096-byte request with
                // bytesPerRead 1000 returns 1000 bytes.
                size = Math.min(size, bytesPerRead);
                // The i + 1 bound stops before an odd last byte, which stays unwritten but is
                // still counted in the returned size.
                for (int i = offset; i + 1 < offset + size; i += 2)
                {
                    data[i] = (byte) sample;
                    data[i + 1] = (byte) (sample >> 8);
                }
                try
                {
                    // Paces reads: 1000 bytes per 5 ms is 200000 bytes a second, well above the
                    // 22050 bytes a second of mono 16-bit at 11025 Hz.
                    Thread.sleep(5);
                }
                catch (InterruptedException e)
                {
                    throw new AssertionError(e);
                }
                return size;
            }
        });
    }

    static short[] ramp(int length)
    {
        short[] samples = new short[length];
        for (int i = 0; i < length; i++)
            samples[i] = (short) (i % 20000 - 10000);
        return samples;
    }
}
