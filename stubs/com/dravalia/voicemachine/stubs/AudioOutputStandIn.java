// Stand-in for the audio output device (android.media.AudioTrack) under Robolectric; see README.
package com.dravalia.voicemachine.stubs;

import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.ref.WeakReference;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the audio output device, a Robolectric shadow of AudioTrack with only what
 * AudioPlayback uses; it makes no sound. Static writes are taken whole. After play() the play head
 * moves with the main looper's clock at the playback rate until the end of the written data, stops
 * with stop() and goes back to the start with reloadStaticData(). The position listener gets its
 * periodic and marker notifications as the head passes them, through the track's own event path.
 * The app writes and sets its listener from a background thread too, so the state is synchronized.
 */
@Implements(AudioTrack.class)
public class AudioOutputStandIn
{
    private static final int NATIVE_EVENT_MARKER = 3;
    private static final int NATIVE_EVENT_NEW_POS = 4;

    @RealObject private AudioTrack track;
    private final Handler clock = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;

    private int frames;
    private int rate;
    private int marker;
    private boolean markerArmed;
    private int period;
    private int nextPeriodic;
    private boolean playing;
    private int basePosition;
    private long baseTime;

    @Implementation
    protected synchronized int native_write_short(short[] data, int offset, int size, int format, boolean blocking)
    {
        frames = size / track.getChannelCount();
        return size;
    }

    @Implementation
    protected synchronized void native_start()
    {
        baseTime = SystemClock.uptimeMillis();
        playing = true;
        schedule();
    }

    @Implementation
    protected synchronized void native_stop()
    {
        rebase();
        playing = false;
        clock.removeCallbacks(tick);
    }

    @Implementation
    protected synchronized int native_reload_static()
    {
        basePosition = 0;
        baseTime = SystemClock.uptimeMillis();
        nextPeriodic = period;
        schedule();
        return AudioTrack.SUCCESS;
    }

    @Implementation
    protected synchronized int native_set_playback_rate(int sampleRateInHz)
    {
        rebase();
        rate = sampleRateInHz;
        schedule();
        return AudioTrack.SUCCESS;
    }

    @Implementation
    protected synchronized int native_get_playback_rate()
    {
        return rate > 0 ? rate : track.getSampleRate();
    }

    @Implementation
    protected synchronized int native_set_marker_pos(int markerInFrames)
    {
        marker = markerInFrames;
        markerArmed = true;
        schedule();
        return AudioTrack.SUCCESS;
    }

    @Implementation
    protected synchronized int native_set_pos_update_period(int periodInFrames)
    {
        period = periodInFrames;
        nextPeriodic = position() + periodInFrames;
        schedule();
        return AudioTrack.SUCCESS;
    }

    @Implementation
    protected synchronized int native_get_position()
    {
        return position();
    }

    private int position()
    {
        if (!playing)
            return basePosition;
        long moved = (SystemClock.uptimeMillis() - baseTime) * native_get_playback_rate() / 1000;
        return (int) Math.min(frames, basePosition + moved);
    }

    private void rebase()
    {
        basePosition = position();
        baseTime = SystemClock.uptimeMillis();
    }

    // Posts the tick for the next position that has a notification, or the end of the data.
    private void schedule()
    {
        clock.removeCallbacks(tick);
        int position = position();
        if (!playing || position >= frames)
            return;
        int next = frames;
        if (markerArmed && marker > position)
            next = Math.min(next, marker);
        if (period > 0)
            next = Math.min(next, nextPeriodic);
        long delay = (long) Math.ceil((next - position) * 1000.0 / native_get_playback_rate());
        clock.postDelayed(tick, delay);
    }

    private synchronized void tick()
    {
        rebase();
        if (markerArmed && basePosition >= marker)
        {
            markerArmed = false;
            postEvent(AudioTrack.class, track, NATIVE_EVENT_MARKER);
        }
        while (period > 0 && basePosition >= nextPeriodic)
        {
            nextPeriodic += period;
            postEvent(AudioTrack.class, track, NATIVE_EVENT_NEW_POS);
        }
        schedule();
    }

    // Delivers an event as the device's native layer does, to the handler of the object's listener.
    static void postEvent(Class<?> audioClass, Object audioObject, int what)
    {
        ReflectionHelpers.callStaticMethod(audioClass, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<Object>(audioObject)),
                ClassParameter.from(int.class, what),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(Object.class, null));
    }
}
