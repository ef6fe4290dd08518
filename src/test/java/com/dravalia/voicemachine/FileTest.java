/*
 * Robolectric tests of Save, Send, the Open list with its long-press menu, and the Help, Fun
 * ideas, About and Close entries. Each test prepares WAVE files under emulated storage, starts the
 * app past the agreement, and follows the intents the app records as started, building the next
 * screen from them by hand since Robolectric does not launch them itself. The Save result is
 * handed back with receiveResult, and background writes are awaited with waitFor.
 */
package com.dravalia.voicemachine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

public class FileTest extends AppTestBase
{
    /** Opens File, then Save or Open in its dialog, and returns the intent that starts the screen. */
    private IntentForResult fileMenu(int item)
    {
        // click() idles, so the File dialog is showing before its item is looked up.
        click(R.id.button_file);
        latestDialog().findViewById(item).performClick();
        // Taking the recorded intent removes it, so a later call sees the next start.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    private ActivitySave saveScreen(String name)
    {
        // Builds the Save screen from the very intent the app sent, as the system would.
        ActivitySave save = Robolectric.buildActivity(ActivitySave.class, fileMenu(R.id.menu_file_save).intent).setup().get();
        ((EditText) save.findViewById(R.id.save_edittext_filename)).setText(name);
        return save;
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void saveWritesTheSoundAtTheChosenQuality() throws Exception
    {
        short[] sound = ramp(2000);
        writeWav(TMP, sound);
        startAccepted();
        ActivitySave save = saveScreen("take 1");
        // The name gets the directory prefix and the .wav extension in the shown path.
        assertEquals("VoiceMachine/take 1.wav", text(save, R.id.save_txt_fullpath));
        save.findViewById(R.id.save_rb_high).performClick();
        save.findViewById(R.id.save_button_save).performClick();
        assertTrue(save.isFinishing());

        // Hands the Save screen's result intent back to the main activity, as the system does when
        // that screen finishes.
        shadowOf(main).receiveResult(shadowOf(main).peekNextStartedActivity(), Activity.RESULT_OK,
                shadowOf(save).getResultIntent());
        // The saving dialog shows at once and closes when the background write ends, which waitFor
        // polls for.
        Dialog saving = latestDialog();
        assertTrue(saving.isShowing());
        waitFor(() -> !saving.isShowing());
        short[] saved = readWav(DIR + "take 1.wav");
        assertEquals(44100, sampleRate(DIR + "take 1.wav"));
        // At 44100 Hz from 11025 Hz, each input sample becomes four, e.g. 2000 samples become
        // 8000, with sound[i] at saved[4 * i].
        assertEquals(4 * sound.length, saved.length);
        for (int i = 0; i < sound.length; i++)
            assertEquals(sound[i], saved[4 * i]);
    }

    @Test
    public void saveWarnsOfABlankOrExistingName()
    {
        writeWav(DIR + "old.wav", new short[10]);
        startAccepted();
        // A name of only spaces counts as blank and disables the button.
        ActivitySave save = saveScreen("  ");
        Button saveButton = save.findViewById(R.id.save_button_save);
        assertEquals("Enter a file name.", text(save, R.id.save_txt_warning));
        assertFalse(saveButton.isEnabled());

        ((EditText) save.findViewById(R.id.save_edittext_filename)).setText("old");
        // "old" matches old.wav because the extension is appended, so the button turns into
        // Overwrite and stays enabled.
        assertEquals("A file with this name exists.", text(save, R.id.save_txt_warning));
        assertEquals("Overwrite", saveButton.getText().toString());
        assertTrue(saveButton.isEnabled());
    }

    @Test
    public void wavInSkipsOtherChunksAndReadsSignedLittleEndianSamples() throws Exception
    {
        writeWav(DIR + "x.wav", new short[0]);
        // The first 36 bytes of a StreamedWavOut file are the RIFF header and fmt chunk; the stale
        // RIFF size in them is ignored by WavIn.
        byte[] header = Arrays.copyOf(Files.readAllBytes(file(DIR + "x.wav").toPath()), 36);
        // 36 header bytes, a 12-byte LIST chunk and a 12-byte data chunk make 60 bytes.
        ByteBuffer wav = ByteBuffer.allocate(36 + 12 + 12).order(ByteOrder.LITTLE_ENDIAN).put(header);
        // Size 3 with one pad byte checks that WavIn skips the padding to reach the data chunk.
        wav.put("LIST".getBytes()).putInt(3).put(new byte[] {9, 9, 9, 0});
        // -2 and 300 check sign handling and that the high byte is placed second.
        wav.put("data".getBytes()).putInt(4).putShort((short) -2).putShort((short) 300);
        Files.write(file(DIR + "x.wav").toPath(), wav.array());
        assertArrayEquals(new short[] {-2, 300}, readWav(DIR + "x.wav"));
    }

    @Test
    public void sendWritesTheSoundAndOffersIt() throws Exception
    {
        short[] sound = ramp(1000);
        writeWav(TMP, sound);
        startAccepted();
        // Send writes the recording to SEND and offers it through a chooser wrapping an
        // ACTION_SEND intent.
        Intent chooser = send();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("audio/*", sent.getType());
        assertEquals("A Voice Machine recording", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Listen to this recording made with Voice Machine.", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(file(SEND)), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        // With no effect switched on, the sent file holds exactly the original samples.
        assertArrayEquals(sound, readWav(SEND));
    }

    private ActivityOpen openScreen()
    {
        startAccepted();
        return Robolectric.buildActivity(ActivityOpen.class, fileMenu(R.id.menu_file_open).intent).setup().get();
    }

    /** Long-presses a row and picks an item of the menu that it offers. */
    private static void longPress(ActivityOpen open, int row, String item)
    {
        ListView list = open.findViewById(R.id.open_list);
        // getChildAt counts visible rows, so row 0 is the top of the list; the long press opens a
        // menu shown as an AlertDialog whose adapter holds MenuItems.
        list.getChildAt(row).performLongClick();
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        Adapter items = shadowOf(menu).getAdapter();
        // Items are matched by title; if none matches nothing is clicked and later assertions
        // fail.
        for (int i = 0; i < items.getCount(); i++)
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(item))
                shadowOf(menu).clickOnItem(i);
        idle();
    }

    @Test
    public void openListsTheWavFilesSortedAndPlaysATappedOne()
    {
        // c.txt must be left out, and A.WAV shows that an upper-case extension is listed and sorts
        // before a.wav.
        for (String name : new String[] {"b.wav", "A.WAV", "c.txt", "a.wav"})
            writeWav(DIR + name, new short[10]);
        ActivityOpen open = openScreen();
        ListView list = open.findViewById(R.id.open_list);
        assertEquals(3, list.getCount());
        assertEquals(Arrays.asList("A.WAV", "a.wav", "b.wav"),
                Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1), list.getItemAtPosition(2)));

        list.performItemClick(list.getChildAt(2), 2, 2);
        Intent play = shadowOf(open).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(file(DIR + "b.wav")), play.getData());
        assertEquals("audio/*", play.getType());

        longPress(open, 0, "Play");
        assertEquals(Uri.fromFile(file(DIR + "A.WAV")), shadowOf(open).getNextStartedActivity().getData());
    }

    @Test
    public void openSendsALongPressedFile()
    {
        writeWav(DIR + "a.wav", new short[10]);
        ActivityOpen open = openScreen();
        longPress(open, 0, "Send");
        Intent sent = shadowOf(open).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(Uri.fromFile(file(DIR + "a.wav")), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void openDeletesOnlyWhenConfirmed()
    {
        writeWav(DIR + "a.wav", new short[10]);
        writeWav(DIR + "b.wav", new short[10]);
        ActivityOpen open = openScreen();
        ListView list = open.findViewById(R.id.open_list);

        longPress(open, 0, "Delete");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("a.wav", shadowOf(confirm).getMessage().toString());
        // The negative button leaves the file in place; the confirmation message is the bare file
        // name.
        clickDialog(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(file(DIR + "a.wav").exists());

        longPress(open, 0, "Delete");
        clickDialog(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(file(DIR + "a.wav").exists());
        // After deleting, the list refreshes to the one remaining file.
        assertEquals(1, list.getCount());
        assertEquals("b.wav", list.getItemAtPosition(0));
    }

    @Test
    public void helpAndFunIdeasShowTheirTexts()
    {
        startAccepted();
        for (int item : new int[] {R.id.menu_help, R.id.menu_funideas})
        {
            shadowOf(main).clickMenuItem(item);
            idle();
            Dialog dialog = latestDialog();
            // Both menu entries use the same dialog layout, told apart by the start of their body
            // text.
            assertTrue(text(dialog, R.id.popdialog_bodytxt).startsWith(item == R.id.menu_help ? "Help" : "Fun ideas"));
            dialog.findViewById(R.id.popdialog_okbutton).performClick();
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void aboutShowsItsTextAndOpensWebsiteMarketAndEmail()
    {
        startAccepted();
        shadowOf(main).clickMenuItem(R.id.menu_about);
        Intent started = shadowOf(main).getNextStartedActivity();
        // The About screen is built from the intent the menu started.
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class, started).setup().get();
        assertTrue(text(about, R.id.txt_about).startsWith("Voice Machine 1.0"));

        about.findViewById(R.id.Button_website).performClick();
        Intent website = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("https://www.example.com/voicemachine", website.getDataString());

        about.findViewById(R.id.Button_market).performClick();
        assertEquals("market://details?id=com.dravalia.voicemachine", shadowOf(about).getNextStartedActivity().getDataString());

        about.findViewById(R.id.Button_email).performClick();
        // The email intent is wrapped in a chooser, so EXTRA_INTENT yields the inner one.
        Intent email = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[] {"support@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Voice Machine", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void closeFinishesTheApp()
    {
        startAccepted();
        shadowOf(main).clickMenuItem(R.id.menu_close);
        // isFinishing() turns true once finish() is called, before the activity is destroyed.
        assertTrue(main.isFinishing());
    }
}
