// Stand-in for the microphone (android.media.AudioRecord) under Robolectric; see README.
package com.dravalia.voicemachine.stubs;

import android.media.AudioRecord;

import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the microphone, a Robolectric shadow of AudioRecord. Reads come from the source
 * that Robolectric's own AudioRecord shadow is given (ShadowAudioRecord.setSourceProvider), and
 * the periodic position notification reaches the listener each time the frames read pass another
 * period, through the recorder's own event path, as on a device.
 */
@Implements(AudioRecord.class)
public class MicrophoneStandIn
{
    private static final int NATIVE_EVENT_NEW_POS = 3;

    @RealObject private AudioRecord record;
    private int period;
    private long framesRead;

    @Implementation
    protected int native_set_pos_update_period(int periodInFrames)
    {
        period = periodInFrames;
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking)
    {
        AtomicReference<ShadowAudioRecord.AudioRecordSourceProvider> provider =
                ReflectionHelpers.getStaticField(ShadowAudioRecord.class, "audioRecordSourceProvider");
        int read = provider.get().get(record).readInByteArray(data, offset, size, blocking);
        long before = framesRead;
        framesRead += read / record.getFormat().getFrameSizeInBytes();
        for (long crossed = period > 0 ? framesRead / period - before / period : 0; crossed > 0; crossed--)
            AudioOutputStandIn.postEvent(AudioRecord.class, record, NATIVE_EVENT_NEW_POS);
        return read;
    }
}
