/*
 * Checks what the app does at startup under Robolectric, using helpers from AppTestBase to start
 * the activity, press send and read back the written WAV. A first start shows the welcome text and
 * sends silence. A readable temp recording skips the welcome and is sent back unchanged, while an
 * oversized one is ignored. Missing storage or a refused license ends the activity only after the
 * user answers the alert, and an accepted license is not asked for again after a restart.
 */
package com.dravalia.voicemachine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import java.io.RandomAccessFile;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class StartTest extends AppTestBase
{
    /**
     * Scans every dialog shown so far, even closed ones, and reads the body text only where that
     * view exists.
     */
    private boolean welcomeShown()
    {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.findViewById(R.id.popdialog_bodytxt) != null
                    && text(dialog, R.id.popdialog_bodytxt).startsWith("Welcome to Voice Machine"))
                return true;
        return false;
    }

    /**
     * Unlike welcomeShown, only dialogs still showing count, so a null result proves the alert was
     * closed or never opened.
     */
    private static AlertDialog showingAlert(String title)
    {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog instanceof AlertDialog
                    && title.contentEquals(shadowOf((AlertDialog) dialog).getTitle()))
                return (AlertDialog) dialog;
        return null;
    }

    @Test
    public void launcherStartsWithSilenceAndWelcome() throws Exception
    {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dravalia.voicemachine");
        assertEquals(ActivityVoiceMachine.class.getName(), launch.getComponent().getClassName());

        startAccepted();
        assertTrue(welcomeShown());
        send();
        // Silence here means exactly 11025 zero samples.
        assertArrayEquals(new short[11025], readWav(SEND));
    }

    @Test
    public void readableTempRecordingIsLoadedWithoutWelcome() throws Exception
    {
        short[] recording = ramp(5000);
        writeWav(TMP, recording);
        startAccepted();
        assertFalse(welcomeShown());
        send();
        assertArrayEquals(recording, readWav(SEND));
    }

    @Test
    public void tempRecordingTooLargeIsNotLoaded() throws Exception
    {
        writeWav(TMP, new short[100]);
        try (RandomAccessFile tmp = new RandomAccessFile(file(TMP), "rw"))
        {
            // The header still describes 100 samples, so only the file's byte length changes, and
            // this length must make startup fall back to the welcome.
            tmp.setLength(1543500);
        }
        startAccepted();
        assertTrue(welcomeShown());
    }

    @Test
    public void storageNotMountedClosesTheApp()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        start();
        // The app stays open until the alert is confirmed.
        assertFalse(main.isFinishing());
        clickDialog(showingAlert("No storage"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void eulaAcceptedIsKept()
    {
        start();
        AlertDialog eula = showingAlert("License agreement");
        assertTrue(text(eula, R.id.txt_eula).contains("provided \"as is\""));
        clickDialog(eula, DialogInterface.BUTTON_POSITIVE);
        assertFalse(main.isFinishing());

        assertNull(showingAlert("License agreement"));

        // Destroys the activity so that start() builds a new one, showing the acceptance is stored
        // outside it.
        controller.pause().stop().destroy();
        start();
        assertNull(showingAlert("License agreement"));
    }

    @Test
    public void eulaRefusedClosesTheApp()
    {
        start();
        clickDialog(showingAlert("License agreement"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }
}
