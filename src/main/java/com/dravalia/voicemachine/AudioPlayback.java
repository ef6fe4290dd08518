/*
 * Plays a mono or stereo 16-bit PCM clip through a static AudioTrack and can reverse it,
 * ring-modulate it with a sine, change its playback rate, loop it and save it as WAV. Audio
 * arrives from a short array, a raw big-endian file or a WAV file into audioData, with an
 * untouched copy kept in backupAudioData. Each processing pass rebuilds audioData from that copy,
 * applies the effects, and rewrites the track on a background thread. The first play() after a
 * load builds the track. Later plays rewind it with reloadStaticData, and a marker near the end
 * stops or restarts playback. Listeners hear about play state, processing state and peak volume as
 * a percentage.
 */
package com.dravalia.voicemachine;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AudioPlayback
{
    private AudioTrack mAudioTrack;
    short[] audioData;
    short[] backupAudioData;
    ProgressDialog progressDialog;
    Thread loadAudioThread;
    Thread processAudioThread;

    private String TAG = "AudioPlayback";

    /**
     * True after each load and until the next play() has built the track; while it is true, play()
     * creates a new track and setPlaybackRate only stores the rate.
     */
    private boolean firstPlay = true;  //forces reinitilization of source of new load

    private int myChannelConfig;
    private int myAudioEncoding;
    private int myBitsPerSample;
    private int myNumberOfChannels;

    onChangeListener onChangeListener = null;
    private boolean isPlaying = false;
    public final int PLAYSTATE_STOP = 0;
    public final int PLAYSTATE_PLAY = 1;


    private boolean encode16bit;
    private int mySampleRate;
    private int VolumeListenerSamplesPerSec;

    private int myPeriod;
    private int myMarkerPosition;
    onVolumeListener onVolumeListener = null;
    private Context uiContext;

    private boolean reverse = false;
    private boolean modulate = false;
    private boolean loop = false;

    /**
     * Shared between the caller and the processing thread: processing is true while a pass is
     * running, and reprocess asks that thread for one more pass.
     */
    private volatile boolean processing = false;
    private volatile boolean reprocess = false;

    private int modulateFreq = 100;
    private int playbackFreq = mySampleRate;


    public AudioPlayback(Context context, int Channels, int SampleRate, boolean Encode16bit, int samplesPerSec)
    {
        uiContext = context;
        mySampleRate = SampleRate;
        encode16bit = Encode16bit;
        VolumeListenerSamplesPerSec = samplesPerSec;
        playbackFreq = mySampleRate;

        encode16bit = true;
        if (encode16bit)
        {
            myAudioEncoding = AudioFormat.ENCODING_PCM_16BIT;
            myBitsPerSample = 16;
        }
        else
        {
            myAudioEncoding = AudioFormat.ENCODING_PCM_8BIT;
            myBitsPerSample = 8;
        }

        myNumberOfChannels = Channels;
        if (Channels == 2)
            myChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
        else
            myChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;

    }

    /**
     * The buffer size is in bytes, two per short in 16-bit mode, so the whole clip fits in the
     * static track. Any earlier track is released first, so only one native track is held at a
     * time.
     */
    private void createAudioTrack()
    {
        if(mAudioTrack != null)
            mAudioTrack.release();
        int audioDatalength;
        if (encode16bit)
            audioDatalength = (audioData.length * 2);
        else
            audioDatalength = audioData.length;
        mAudioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                mySampleRate,
                myChannelConfig,
                myAudioEncoding,
                audioDatalength,
                AudioTrack.MODE_STATIC);
        // The unprocessed data is written first; process() then works on a background thread and
        // writes the processed data over it.
        fillHardwareBuffer();
        process();
    }

    public void destroy()
    {
        Log.i(TAG, "Releaseing AudioTrack Object");
        if (mAudioTrack != null)
        {
            mAudioTrack.release();
        }
    }

    public void callOnPlayStateChange(int PLAYSTATE)
    {
        if (this.onChangeListener != null)
        {
            this.onChangeListener.onPlayStateChanged(PLAYSTATE);
        }
    }

    public void callOnProcessingChange(boolean PROCESSING)
    {
        if (this.onChangeListener != null)
        {
            this.onChangeListener.onProcessingChanged(PROCESSING);
        }
    }

    public void callOnVolumeUpdate(int VolumePercent)
    {
        if (this.onVolumeListener != null)
        {
            this.onVolumeListener.onVolumeUpdate(VolumePercent);
        }
    }

    public boolean isReverse() {
        return reverse;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public boolean isModulate() {
        return modulate;
    }

    public void setModulate(boolean modulate) {
        this.modulate = modulate;
    }

    public boolean isLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public boolean isPlaying(){
        return isPlaying;
    }

    public interface onChangeListener
    {
        void onPlayStateChanged(int playstate);
        void onProcessingChanged(boolean processing);
    }

    public interface onVolumeListener
    {
        void onVolumeUpdate(int volumePercent);
    }

    public void setOnChangeListener(onChangeListener listener)
    {
        onChangeListener = listener;
    }

    public void setOnVolumeListener(int samplesPerSec, onVolumeListener listener)
    {
        VolumeListenerSamplesPerSec = samplesPerSec;
        onVolumeListener = listener;
    }

    public void setPlaybackRate(int playbackRateHz)
    {
        // Before the first play there is no track to set, so the rate is kept in playbackFreq and
        // applied in play(). Afterwards the track's own reported rate is stored.
        if(!firstPlay)
        {
            mAudioTrack.setPlaybackRate(playbackRateHz);
            playbackFreq = mAudioTrack.getPlaybackRate();
        }
        else
        {
            playbackFreq = playbackRateHz;
        }
    }

    public void setModulateFreq(int distortFreqHz)
    {
        modulateFreq = distortFreqHz;
    }


    /**
     * Starts from the backup each time, so effects never stack across passes. Reverse runs before
     * modulate, so the sine's phase starts at the first sample of the reversed clip.
     */
    public void doProcess()
    {
        audioData = backupAudioData.clone();
        if(isReverse())
            reverse();
        if(isModulate())
            modulate(modulateFreq);
    }

    /**
     * Created with the no-argument constructor, so messages run on the looper of the thread that
     * built this object. 1 means processing started and -1 means it finished, and each becomes an
     * onProcessingChanged call there.
     */
    private Handler processProgress = new Handler()
                  {
                        @Override
                        public void handleMessage(Message msg)
                        {
                            if(msg.what > 0)
                                callOnProcessingChange(true);
                            else
                                callOnProcessingChange(false);
                                    
                        }
                  };


    /**
     * While a pass is running, this only sets reprocess. The running thread then loops once more
     * with the latest settings, so a single processing thread writes to the track at a time. The
     * flags are set and read under this object's lock, so no request falls between the two.
     */
    public synchronized void process()
    {
        // A new thread object is made on every call, but it is started only when no pass is
        // running and a track exists. Otherwise the request just sets reprocess, or does nothing
        // when there is no track.
        processAudioThread = new Thread()
        {

            @Override
            public void run()
            {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
                processProgress.sendEmptyMessage(1);

                do
                {
                    // The flag is cleared before the pass, so a request that arrives during
                    // doProcess is seen in the check below and causes another loop.
                    reprocess = false;
                    doProcess();
                    fillHardwareBuffer();
                    synchronized (AudioPlayback.this)
                    {
                        processing = reprocess;
                        if (!processing)
                            processProgress.sendEmptyMessage(-1);
                    }
                } while(processing);
            }
        };
        if(processing)
        {
            reprocess = true;
        }
        else
        {
            if(mAudioTrack != null)
            {
                processing = true;
                processAudioThread.start();
            }
        }
    }


    /**
     * Fills the buffer with a sine of amplitude 16000 at the given frequency, relative to the
     * sample rate. At 441 Hz and 44100 Hz one cycle takes 100 samples.
     */
    public void sinewave(int frequency, short[] buffer)
    {
        final float FREQ_CONST = (float) (2 * Math.PI * ((float)frequency / mySampleRate));
        for (int i = 0; i < buffer.length; i++)
        {
            buffer[i] = (short) (16000 * Math.sin(FREQ_CONST * i));
        }
    }

    /**
     * Multiplies each sample by a sine, which is ring modulation. At 100 Hz and 44100 Hz the gain
     * goes through a full cycle every 441 samples and crosses zero twice in it.
     */
    public void modulate(int frequency)
    {
        final float FREQ_CONST = (float) (2 * Math.PI * ((float) frequency / mySampleRate));
        for (int i = 0; i < audioData.length; i++)
        {
            audioData[i] = (short) (audioData[i] * Math.sin(FREQ_CONST * i));
        }
    }

    /**
     * Swaps from both ends toward the middle in place; with an odd length the middle sample stays
     * put.
     */
    public void reverse()
    {
        int left = 0;
        int right = audioData.length - 1;

        while (left < right)
        {
            short temp = audioData[left];
            audioData[left] = audioData[right];
            audioData[right] = temp;
            left++;
            right--;
        }
    }

    /**
     * Writes the unprocessed clip to the track but leaves the reverse and modulate flags as they
     * were, so the next process() call applies them again.
     */
    public void restoreBuffer()
    {
        audioData = backupAudioData.clone();
        fillHardwareBuffer();
    }

    /**
     * Writing the whole array replaces the track's static data. The listener and marker are set
     * again because they depend on the current data length.
     */
    private void fillHardwareBuffer()
    {
        mAudioTrack.write(audioData, 0, audioData.length);
        mAudioTrack.flush();
        setTrackListener();
    }
    
    private void setTrackListener()
    {
        // The period is in frames. For example, 44100 Hz with 10 updates per second gives a volume
        // callback every 4410 frames.
        myPeriod = (mySampleRate / VolumeListenerSamplesPerSec);
        // The marker is placed 1100 frames before the last frame. A 44100-sample mono clip puts it
        // at 43000.
        myMarkerPosition = audioData.length / myNumberOfChannels - 1100;

        mAudioTrack.setPlaybackPositionUpdateListener(mPlaybackListener);
        mAudioTrack.setNotificationMarkerPosition(myMarkerPosition);
        mAudioTrack.setPositionNotificationPeriod(myPeriod);

    }

    private AudioTrack.OnPlaybackPositionUpdateListener mPlaybackListener =
            new AudioTrack.OnPlaybackPositionUpdateListener()
            {

                public void onPeriodicNotification(AudioTrack audioTrack)
                {
                    // Looks at the 100 samples just before the playback head, or fewer near the
                    // start. It scales their peak to a percentage of Short.MAX_VALUE, so a peak of
                    // 16384 reports 50.
                    int marker = audioTrack.getPlaybackHeadPosition();
                    int base = marker - 100;
                    if (base < 0) base = 0;
                    double peakVol = 0;
                    int datain;

                    for (int i = base; i < marker; i++)
                    {
                        datain = (short) Math.abs(audioData[i]);
                        if (datain > peakVol) peakVol = datain;
                    }

                    peakVol = (100 * peakVol / Short.MAX_VALUE);
                    callOnVolumeUpdate((int) Math.round(peakVol));
                }

                public void onMarkerReached(AudioTrack audioTrack)
                {
                    // To loop, playback stops, pauses 75 ms, then calls play(). Because firstPlay
                    // is false by then, play() rewinds the static data and starts again.
                    if(loop)
                    {
                        stop();
                        try
                        {
                            Thread.sleep(75);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        play();
                    }
                    else
                    {
                        stop();
                    }
                }

            };






    /**
     * Keeps two copies, a working one for effects and a backup for restoring, and builds the track
     * at once.
     */
    public void loadArrayAudio(short[] newAudio)
    {
        audioData = newAudio.clone();
        backupAudioData = newAudio.clone();
        createAudioTrack();
    }



    /**
     * Shows a progress dialog, then reads the file from external storage on a worker thread. When
     * the reading ends, loadProgress dismisses the dialog and sets firstPlay, so the next play()
     * builds the track.
     */
    public void loadRawAudio(String filenameIn)
    {
        progressDialog = new ProgressDialog(uiContext);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("Loading Audio...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        final String filename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + filenameIn;
        loadAudioThread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    FileInputStream fin = new FileInputStream(filename);
                    DataInputStream din = new DataInputStream(fin);
                    int size = fin.available();
                    int last_progress = -5;

                    // Data is shorts, so it takes 2 bytes to represent a short value
                    audioData = new short[size / 2];
                    int i = 0;

                    int progress;
                    while (din.available() > 0)
                    {
                        // Percent of samples read so far. Messages are sent only every 5 points:
                        // with 1000 bytes, 500 samples, i = 25 sends 5 and i = 50 sends 10.
                        progress = (i*100) / (size/2);
                        if(progress >= last_progress+5)
                        {
                            last_progress = progress;
                            loadProgress.sendEmptyMessage(progress);
                        }
                        // readShort takes two bytes high byte first, so the file must be
                        // big-endian 16-bit samples.
                        audioData[i] = din.readShort();
                        i++;
                    }
                    fin.close();
                }
                catch (IOException e)
                {
                    throw new RuntimeException(e);
                }

                backupAudioData = audioData.clone();
                loadProgress.sendEmptyMessage(-1);
            }
        };

        loadAudioThread.start();

    }
    /**
     * Like processProgress, it runs on the constructing thread's looper, so the dialog is touched
     * only there. A negative what marks the end of loading.
     */
    private Handler loadProgress = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if(msg.what < 0)
            {
                progressDialog.dismiss();
                firstPlay = true;
            }
            else
                progressDialog.setProgress(msg.what);
        }
    };

    /**
     * Unlike loadRawAudio, this loads on the calling thread and does not build the track; the next
     * play() does that because firstPlay is set.
     */
    public void loadWAV(String filenameIn)
    {
        WavIn wavFile = new WavIn(filenameIn);
        byte[] audioByte = wavFile.load();
        audioData = wavFile.byteArraytoShortArray(audioByte);

        backupAudioData = audioData.clone();
        firstPlay = true;
    }


    public void play()
    {
        // createAudioTrack also writes the data and starts a processing pass, so effects set
        // before the first play are applied.
        if (firstPlay)
        {
            createAudioTrack();
        }

        int mState = mAudioTrack.getPlayState();

        if (mState != AudioTrack.PLAYSTATE_PLAYING)
        {

            if (!firstPlay)
            {
                // A static track that has played to its end must be rewound before it can play
                // again.
                mAudioTrack.reloadStaticData();
                setTrackListener();
            }
            else
            {
                firstPlay = false;
                // Applies any rate chosen before the track existed. firstPlay is cleared first so
                // setPlaybackRate reaches the track.
                setPlaybackRate(playbackFreq);
            }

            mAudioTrack.play();

            isPlaying = true;
            callOnPlayStateChange(PLAYSTATE_PLAY);
        }
    }


    public void stop()
    {

        int mState = mAudioTrack.getPlayState();
        // Skips tracks that are already stopped, so listeners get no repeated stop or zero-volume
        // events.
        if (mState != AudioTrack.PLAYSTATE_STOPPED)
        {
            mAudioTrack.stop();
            isPlaying = false;
            callOnPlayStateChange(PLAYSTATE_STOP);
            callOnVolumeUpdate(0);
        }


    }

    public int saveWav(String filename)
    {
        return saveWav(filename, mySampleRate); //this is for saving (converting) to a differnt sample rate
    }


    public int saveWav(String filename, int writeSampleRate)
    {
        // If a pass is running, this waits in 500 ms steps until it ends so the saved data matches
        // the settings. Otherwise it runs a pass synchronously here.
        if (processing || reprocess)
        {
            while (processing || reprocess)
            {
                try
                {
                    Thread.sleep(500);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            doProcess();
        }

        // A rate of 0 means choose one. If playback is faster than the clip's rate, double the
        // rate is used, otherwise the clip's rate. For 44100 Hz played at 66150 Hz this gives
        // 88200, so the speed ratio is 0.75.
        if (writeSampleRate == 0)
        {
            double sampleRatioScale = (double) playbackFreq / mySampleRate;
            if (sampleRatioScale > 1D)
                writeSampleRate = 2 * mySampleRate;
            else
                writeSampleRate = mySampleRate;
        }
        // Input samples to step per output sample. A ratio above 1 skips samples, which speeds up
        // the audio, and a ratio below 1 spreads them out.
        double speedRatio = (double) playbackFreq / writeSampleRate;
        StreamedWavOut wavFile = new StreamedWavOut(filename, myNumberOfChannels, writeSampleRate, myBitsPerSample);

        double audioPointer = 0;
        short[] tmpBuffer = new short[1000];
        boolean abort = false;

        if (speedRatio == 0)
        {
            speedRatio = 1;
            Log.e(TAG, "SpeedRatio = 0! Prevented a runaway.. This should not happen..");
        }
        while (!abort)
        {
            int bp;
            for (bp = 0; bp < tmpBuffer.length; bp++)
            {
                tmpBuffer[bp] = getDataPoint(audioPointer); //Interporlate data
                audioPointer += speedRatio;
                if (audioPointer >= audioData.length)
                {
                    abort = true;
                    // The sample just stored is counted before the break, so the final partial
                    // chunk keeps it.
                    bp++;
                    break;
                }
            }
            if (abort)
            {
                // Only the bp samples filled in this last round are written, not stale values left
                // in the rest of the 1000-sample buffer.
                short[] partBuffer = new short[bp];
                for (int i = 0; i < bp; i++)
                {
                    partBuffer[i] = tmpBuffer[i];
                }
                wavFile.writeBuffer(partBuffer);
            }
            else
            {
                wavFile.writeBuffer(tmpBuffer);
            }
        }
        wavFile.close();

        return 1;
    }


    /**
     * With pointer 2.5, audioData[2] = 100 and audioData[3] = 200, the slope is 100 and the result
     * is 150. At the last index the following value is taken as 0, so the clip fades toward
     * silence.
     */
    private short getDataPoint(double pointer)
    {
        //Uses linear interpolation to grab datapoints from a non interger point.
        //The datapoint pointed to by "pointer" could be midway between two datapoints of the original audio signal

        int x;
        short y;
        double x2;
        short y2;

        x = (int) Math.floor(pointer);
        x2 = x + 1;
        if (x2 == audioData.length)
            y2 = 0;
        else
            y2 = audioData[(int) x2];

        y = audioData[x];
        double slope = (y2 - y) / (x2 - x);
        return (short) Math.round(y + ((pointer - x) * slope));
    }

    public boolean isReadable(String Path)
    {
        boolean isvalid = false;
        String myPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Path;

            File fileCheck = new File(myPath);

        if(fileCheck == null)
            throw new IllegalStateException("fileName is null");

        // Accepts only existing, readable files under 1543500 bytes, with the path taken relative
        // to external storage.
        if(fileCheck.exists() && fileCheck.canRead() && fileCheck.length() < 1543500)
            isvalid = true;
        return isvalid;
    }
}
