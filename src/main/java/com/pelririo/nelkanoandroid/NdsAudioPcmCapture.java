/*
 * Fills two fixed-size byte captures, the input stream and the accepted stream, and writes both as
 * 16-bit stereo WAV files on a new thread once both are full, then reports through Completion.
 * Each buffer holds sampleRate × 4 × seconds bytes; for example, 48000 Hz for 2 seconds gives
 * 384000 bytes.
 */
package com.pelririo.nelkanoandroid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class NdsAudioPcmCapture {
	interface Completion {
		void complete(File directory, IOException failure);
	}

	private final File directory;
	private final Completion completion;
	private final int sampleRate;
	private final byte[] input;
	private final byte[] accepted;
	private int inputCount;
	private int acceptedCount;
	private boolean published;

	NdsAudioPcmCapture(File directory, int sampleRate, int seconds, Completion completion) {
		if (sampleRate < 8000 || sampleRate > 192000 || seconds < 1 || seconds > 4) {
			throw new IllegalArgumentException("PCM capture bounds");
		}
		this.directory = directory;
		this.completion = completion;
		this.sampleRate = sampleRate;
		input = new byte[sampleRate * Integer.BYTES * seconds];
		accepted = new byte[input.length];
	}

	synchronized void input(byte[] data) {
		int remaining = input.length - inputCount;
		// Data past capacity is dropped, and once the buffer is full each call copies nothing.
		int length = Math.min(data.length, remaining);
		System.arraycopy(data, 0, input, inputCount, length);
		inputCount += length;
	}

	synchronized void accepted(byte[] data, int offset, int length) {
		int remaining = accepted.length - acceptedCount;
		int copied = Math.min(length, remaining);
		System.arraycopy(data, offset, accepted, acceptedCount, copied);
		acceptedCount += copied;
		// Export is triggered only here, so if input fills last, nothing is written until the next
		// accepted call. The published flag limits the export to one thread.
		if (!published && inputCount == input.length && acceptedCount == accepted.length) {
			published = true;
			new Thread(() -> {
				IOException failure = null;
				try {
					export();
				} catch (IOException caught) {
					failure = caught;
				}
				// Completion runs on the export thread, with a null failure on success.
				completion.complete(directory, failure);
			}, "nds-pcm-capture").start();
		}
	}

	private void export() throws IOException {
		// mkdirs returns false for a directory that already exists, so each capture needs a fresh
		// path.
		if (!directory.mkdirs()) throw new IOException("capture directory exists or unavailable");
		writeWave(new File(directory, "input.wav"), input);
		writeWave(new File(directory, "accepted.wav"), accepted);
	}

	private void writeWave(File file, byte[] pcm) throws IOException {
		final int channels = 2;
		// Chunk ids are written little-endian, so "RIFF", "WAVE", "fmt " and "data" appear byte-reversed here.
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size is the data length plus the 36 header bytes that follow this field.
		header.putInt(0x46464952).putInt(pcm.length + 36).putInt(0x45564157);
		header.putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) channels);
		// The byte rate is sampleRate × 4 and the block align is 4; for example, 48000 Hz gives
		// 192000 bytes per second.
		header.putInt(sampleRate).putInt(sampleRate * channels * 2);
		header.putShort((short) (channels * 2)).putShort((short) 16);
		header.putInt(0x61746164).putInt(pcm.length);
		try (FileOutputStream output = new FileOutputStream(file)) {
			output.write(header.array());
			output.write(pcm);
		}
	}
}
