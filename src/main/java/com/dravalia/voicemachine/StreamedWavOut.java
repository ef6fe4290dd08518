/*
 * Builds a 44-byte PCM WAVE header in a random-access file with both size fields set to zero, then
 * appends sample bytes while counting them in dataLength. close() seeks back and patches the two
 * sizes. Callers must construct, make any number of writeBuffer calls, then call close once;
 * without close both header sizes stay zero.
 */
package com.dravalia.voicemachine;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes a PCM RIFF/WAVE file under external storage as the data comes. The header is written
 * first with empty sizes, and close() fills in the RIFF and data chunk sizes.
 */
public class StreamedWavOut
{
    /**
     * 12 bytes for RIFF, size and WAVE, 24 for the fmt chunk, and 8 for the data chunk's id and
     * size: 12 + 24 + 8 = 44.
     */
    private static final int HEADER_LENGTH = 44;
    private RandomAccessFile file;
    private int dataLength = 0;

    public StreamedWavOut(String filename, int channels, int sampleRate, int bitsPerSample)
    {
        File wavFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + filename);
        wavFile.getParentFile().mkdirs();
        // Bytes per sample frame, e.g. mono 16-bit gives 1 * 16 / 8 = 2, stereo 16-bit gives 4.
        int blockAlign = channels * bitsPerSample / 8;
        try
        {
            file = new RandomAccessFile(wavFile, "rw");
            // Truncates an existing longer file so no old bytes remain past the new data.
            file.setLength(0);
            file.writeBytes("RIFF");
            file.writeInt(0);
            file.writeBytes("WAVEfmt ");
            // RandomAccessFile writes big-endian, so each number is byte-reversed into the
            // little-endian order WAVE uses; 16 is the length of the fmt chunk body.
            file.writeInt(Integer.reverseBytes(16));
            file.writeShort(Short.reverseBytes((short) 1)); // PCM
            file.writeShort(Short.reverseBytes((short) channels));
            file.writeInt(Integer.reverseBytes(sampleRate));
            // Byte rate, e.g. 11025 Hz mono 16-bit gives 11025 * 2 = 22050.
            file.writeInt(Integer.reverseBytes(sampleRate * blockAlign));
            file.writeShort(Short.reverseBytes((short) blockAlign));
            file.writeShort(Short.reverseBytes((short) bitsPerSample));
            file.writeBytes("data");
            file.writeInt(0);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** Appends little-endian PCM bytes as they are. */
    public void writeBuffer(byte[] buffer)
    {
        try
        {
            file.write(buffer);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        // Counted only after the write returns, so a failed write does not enlarge the size
        // patched in by close().
        dataLength += buffer.length;
    }

    /** Appends 16-bit samples in little-endian order. */
    public void writeBuffer(short[] buffer)
    {
        byte[] bytes = new byte[buffer.length * 2];
        for (int i = 0; i < buffer.length; i++)
        {
            // Low byte first: the cast keeps the low 8 bits and the arithmetic shift yields the
            // high byte, e.g. -2 (0xFFFE) becomes FE then FF.
            bytes[i * 2] = (byte) buffer[i];
            bytes[i * 2 + 1] = (byte) (buffer[i] >> 8);
        }
        writeBuffer(bytes);
    }

    public void close()
    {
        try
        {
            file.seek(4);
            // The RIFF size excludes its own 8-byte id and size field, e.g. 4000 data bytes give
            // 36 + 4000 = 4036.
            file.writeInt(Integer.reverseBytes(HEADER_LENGTH - 8 + dataLength));
            // Offset 40 is the data chunk's size field, the last four bytes of the header.
            file.seek(HEADER_LENGTH - 4);
            file.writeInt(Integer.reverseBytes(dataLength));
            file.close();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }
}
