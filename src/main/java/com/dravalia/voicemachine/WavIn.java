/*
 * Resolves a path under external storage once. load() walks the RIFF chunk list, skipping the fmt
 * chunk like any other, and returns the data chunk's bytes; byteArraytoShortArray then turns those
 * into 16-bit samples.
 */
package com.dravalia.voicemachine;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the PCM data of a RIFF/WAVE file under external storage.
 */
public class WavIn
{
    private String path;

    public WavIn(String filename)
    {
        path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + filename;
    }

    /** Returns the bytes of the data chunk, skipping the header and any other chunk. */
    public byte[] load()
    {
        try
        {
            DataInputStream in = new DataInputStream(new FileInputStream(path));
            try
            {
                byte[] id = new byte[4];
                in.readFully(id); // "RIFF"
                // The RIFF size is read and ignored; the loop ends at the data chunk, not at that
                // size.
                in.readInt();
                in.readFully(id); // "WAVE"
                while (true)
                {
                    in.readFully(id);
                    // Chunk sizes are little-endian while DataInputStream reads big-endian, hence
                    // the reversal.
                    int size = Integer.reverseBytes(in.readInt());
                    if (new String(id, "US-ASCII").equals("data"))
                    {
                        // Capped at what the stream has left, so a size larger than the file still
                        // reads to the end; a zero size, as left by an unclosed StreamedWavOut,
                        // gives an empty array.
                        byte[] data = new byte[Math.min(size, in.available())];
                        in.readFully(data);
                        return data;
                    }
                    // Chunks are padded to even length, so a size of 3 skips 4 bytes. If no data
                    // chunk exists, readFully hits the end and the EOFException is rethrown as
                    // RuntimeException.
                    in.skipBytes(size + (size & 1));
                }
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** Joins little-endian byte pairs into 16-bit samples. */
    public short[] byteArraytoShortArray(byte[] bytes)
    {
        // An odd byte count drops the last byte.
        short[] samples = new short[bytes.length / 2];
        for (int i = 0; i < samples.length; i++)
        {
            // The high byte keeps its sign while the low byte is masked to stop sign extension,
            // e.g. FE FF gives 0xFFFFFF00 | 0xFE = -2.
            samples[i] = (short) ((bytes[i * 2 + 1] << 8) | (bytes[i * 2] & 0xFF));
        }
        return samples;
    }
}
