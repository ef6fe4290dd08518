/*
 * Records from the microphone on a background thread into a WAV file through StreamedWavOut, and
 * reports the loudness of each read as a percentage. start() sets up an AudioRecord, registers a
 * periodic position listener and starts the thread. The thread loops reading into a shared buffer
 * and appending the bytes to the file until isRecording is cleared. When the byte limit is reached
 * or a read comes back empty, the thread posts stop() to stopHandler instead of calling it, since
 * stop() joins that same thread. A Thread can run only once, so stop() makes a fresh one for the
 * next recording.
 */
package com.dravalia.voicemachine;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import java.util.Arrays;

public class AudioRecorder
{

    private static final String TAG = "AudioRecorder";
    private AudioRecord recordInstance = null;
    /**
     * Volatile because the caller's thread clears it and the recording loop polls it.
     */
    private volatile boolean isRecording = false;

    private long byteCounter = 0;
    private long byteMax = 0;

    onVolumeListener onVolumeListener = null;
    onChangeListener onChangeListener = null;

    /**
     * Written by the recording thread after each read and read by the periodic listener to report
     * volume.
     */
    private int maxAmplitude = 0;

    /**
     * Built on the thread that constructs the recorder, so posted stop() calls run there and not
     * on the recording thread.
     */
    final Handler stopHandler = new Handler();
    final Runnable StopRunnable = new Runnable()
    {
        public void run()
        {
            stop();
        }
    };

    private int myChannels;
    private int myChannelConfig;
    private int mySampleRate;

    private boolean encode16bit;

    private int VolumeListenerSamplesPerSec;
    private int audioEncoding;
    private int myBitsPerSample;
    private int framePeriod;
    private int bufferSize;

    private byte[] Buffer;

    private Thread audioThread;
    private String recFileName;

    public AudioRecorder(int Channels, int SampleRate, boolean Encode16bit, int samplesPerSec, int maxSeconds)
    {
        myChannels = Channels;
        myChannelConfig = (Channels == 2) ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
        mySampleRate = SampleRate;
        encode16bit = Encode16bit;
        VolumeListenerSamplesPerSec = samplesPerSec;

        encode16bit = true;
        if (encode16bit)
        {
            audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
            myBitsPerSample = 16;
        }
        else
        {
            audioEncoding = AudioFormat.ENCODING_PCM_8BIT;
            myBitsPerSample = 8;
        }

        // Frames between volume callbacks; 44100 Hz with 10 updates per second gives 4410.
        framePeriod = mySampleRate / VolumeListenerSamplesPerSec;

        int oneSecBuffer = (mySampleRate * (myBitsPerSample / 8) * myChannels);
        // About one volume period of bytes per read. 44100 Hz, 16-bit mono is 88200 bytes a
        // second, and 10 updates per second gives 8820 bytes. The value is raised to the platform
        // minimum if that is larger.
        bufferSize = oneSecBuffer / VolumeListenerSamplesPerSec;

        if (bufferSize < AudioRecord.getMinBufferSize(mySampleRate, myChannelConfig, audioEncoding))
            bufferSize = AudioRecord.getMinBufferSize(mySampleRate, myChannelConfig, audioEncoding);
        Buffer = new byte[bufferSize];

        // Counts bytes, to match byteCounter, which adds the bytes of each read. For example, 10
        // s at 44100 Hz in 16-bit mono gives 882000.
        byteMax = mySampleRate * maxSeconds * myChannels;
        if(encode16bit)
            byteMax = (byteMax * 2);
        audioThread = new Thread(null, doAudioThreadProcessing, "AudioBufferProcess");
        recFileName = "audio.wav";

    }

    public void destroy()
    {

    }

    public interface onChangeListener
    {
        void onPlayStateChanged(boolean recording);
    }

    public interface onVolumeListener
    {
        void onVolumeUpdate(int volumePercent);
    }

    public void setOnVolumeListener(AudioRecorder.onVolumeListener listener)
    {
        onVolumeListener = listener;
    }

    public void setOnChangeListener(AudioRecorder.onChangeListener listener)
    {
        onChangeListener = listener;
    }

    public void callOnVolumeUpdate(int VolumePercent)
    {
        if (this.onVolumeListener != null)
        {
            this.onVolumeListener.onVolumeUpdate(VolumePercent);
        }
    }

    public void callOnPlayStateChange(boolean isRecording)
    {
        if (this.onChangeListener != null)
        {
            this.onChangeListener.onPlayStateChanged(isRecording);
        }
    }


    public void start()
    {
        if (!isRecording)
        {
            // Only a thread that was never started can be reused, which holds for the first
            // recording and after each stop().
            if (audioThread.getState() == Thread.State.NEW)
            {
                recordInstance = new AudioRecord(MediaRecorder.AudioSource.MIC, mySampleRate, myChannelConfig, audioEncoding, bufferSize);
                // On a failed initialization the native recorder is released and nothing changes,
                // so isRecording stays false and start() may be called again.
                if (recordInstance.getState() != AudioRecord.STATE_INITIALIZED)
                {
                    Log.e(TAG, "AudioRecord initialization failed");
                    recordInstance.release();
                    recordInstance = null;
                    return;
                }
                recordInstance.setRecordPositionUpdateListener(updateListener);
                recordInstance.setPositionNotificationPeriod(framePeriod);

                try
                {
                    Thread.sleep(75);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                isRecording = true;
                audioThread.start();
                callOnPlayStateChange(true);
            }
            else
            {
                Log.e(TAG, "AudioRecorder thread still running! This should not happen!");
            }
        }
        else
        {
            Log.e(TAG, "AudioRecorder is already recording!");
        }
    }

    public void stop()
    {
        if (isRecording)
        {
            // Clearing the flag ends the loop. The join waits until the thread has stopped the
            // recorder and closed the file before release.
            isRecording = false;
            try
            {
                audioThread.join();
            }
            catch (InterruptedException e)
            {
                Log.e(TAG, "Error Joining AudioRecord Thread!!!!");
            }

            // A finished Thread cannot be restarted, so the next start() needs this new one.
            audioThread = new Thread(null, doAudioThreadProcessing, "AudioBufferProcess");

            callOnVolumeUpdate(0);
            maxAmplitude = 0;

            callOnPlayStateChange(false);

            isRecording = false;
            if (recordInstance != null)
            {
                recordInstance.release();
                recordInstance = null;
            }
        }
        else
        {
            Log.e(TAG, "AudioRecorder is already stopped!");
        }
    }

    /**
     * Scans the whole buffer as little-endian 16-bit samples, or as signed bytes in 8-bit mode,
     * and returns the largest magnitude.
     */
    private int calcMaxAmplitude()
    {
        int sampleAmplitude = 0;
        int datain;

        if(encode16bit)
        {
            //Two bytes per 16 bit sample
            for (int i = 0; i < Buffer.length / 2; i++)
            {
                datain = (short) Math.abs(getShort(Buffer[i * 2], Buffer[i * 2 + 1]));
                if (datain > sampleAmplitude)
                {
                    sampleAmplitude = datain;
                }
            }
        }
        else
        {
            for (int i = 0; i < Buffer.length; i++)
            {
                datain = Math.abs(Buffer[i]);
                if (datain > sampleAmplitude)
                {
                    sampleAmplitude = datain;
                }
            }

        }
        return sampleAmplitude;
    }

    private short getShort(byte argB1, byte argB2)
    {
        //Little endian: argB1 is the low byte, masked to avoid sign extension
        return (short) ((argB2 << 8) | (argB1 & 0xFF));
    }

    private AudioRecord.OnRecordPositionUpdateListener updateListener = new AudioRecord.OnRecordPositionUpdateListener()
    {
        public void onPeriodicNotification(AudioRecord recorder)
        {
            int Amplitude;
            int maxValue;

            encode16bit = true;
            if (encode16bit)
                maxValue = Short.MAX_VALUE;
            else
                maxValue = Byte.MAX_VALUE;

            // Integer arithmetic: a peak of 16384 gives 1638400 / 32767 = 50.
            Amplitude = Math.round((maxAmplitude * 100) / maxValue);
            callOnVolumeUpdate(Amplitude);

        }

        public void onMarkerReached(AudioRecord recorder)
        {

        }
    };

    public boolean isRecording()
    {
        return isRecording;
    }

    private Runnable doAudioThreadProcessing = new Runnable()
    {
        public void run()
        {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            StreamedWavOut wavFile = new StreamedWavOut(recFileName, myChannels, mySampleRate, myBitsPerSample);
            int bytesRead;
            // Recording starts on this thread right before the read loop. The counter is reset
            // here so each recording gets its own limit.
            recordInstance.startRecording();
            byteCounter = 0;
            while (isRecording)
            {
                bytesRead = recordInstance.read(Buffer, 0, Buffer.length);
                if (bytesRead == 0) //Empty read: request a stop
                {
                    Log.e(TAG, "ERROR: Buffer is returning Empty!!! (This is a Android Bug!!)");
                    // Posted rather than called directly, because stop() joins this thread and
                    // calling it from here would wait on itself.
                    stopHandler.post(StopRunnable);
                    try
                    {
                        Thread.sleep(75);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }

                maxAmplitude = calcMaxAmplitude();
                // Only the bytes read are new; an error code counts as none.
                wavFile.writeBuffer(Arrays.copyOf(Buffer, Math.max(bytesRead, 0)));
                byteCounter = byteCounter + Math.max(bytesRead, 0);

                // Once the limit is reached, stop may be posted more than once before it runs; the
                // later calls find isRecording false and only log.
                if(byteCounter >= byteMax)
                {
                    Log.e(TAG, "NOTE: Record limit reached");
                    stopHandler.post(StopRunnable);
                }
            }
            // Runs after the loop ends, which stop() waits for, so the file is complete before the
            // recorder is released.
            recordInstance.stop();
            wavFile.close();

        }
    };



    /**
     * Takes effect on the next recording, because the thread opens the file when it starts.
     */
    public void setFilename(String Filename)
    {
        recFileName = Filename;
    }


}
