/*
 * Emulates a four-channel sound unit: two square-wave channels (the first with frequency sweep), a
 * wave-table channel and a noise channel, mixed into interleaved 16-bit stereo PCM at 44.1 kHz.
 * read and write keep every register byte in the shared regs array, and the inner channel classes
 * read that array directly. tick advances the channel timers, the frame sequencer and the sample
 * clock by CPU cycles. Callers collect audio with drainPcm16, which returns and empties the
 * buffered bytes. The channel objects are inner classes, so they serialize along with their Apu.
 */
package core.gameboy.shared.apu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public final class Apu implements Serializable {
	public static final int SAMPLE_RATE = 44_100;
	private static final int CPU_CLOCK = 4194304;
	private static final long serialVersionUID = 1L;
	/**
	 * Bit patterns indexed by the duty field (NRx1 bits 6-7); Square.output reads them from the
	 * most significant of eight bits downward as dutyStep goes from 0 to 7.
	 */
	private static final int[] DUTY = {1, 129, 135, 126};
	/**
	 * Base noise timer lengths in CPU cycles, indexed by NR43 bits 0-2 and shifted left by NR43
	 * bits 4-7 in noisePeriod.
	 */
	private static final int[] NOISE_DIVISORS = {8, 16, 32, 48, 64, 80, 96, 112};

	private final Square square1 = new Square(true);
	private final Square square2 = new Square(false);
	private final Wave wave = new Wave();
	private final Noise noise = new Noise();
	/**
	 * Indexed by I/O offset minus 0x10: indices 0x00-0x1f hold offsets 0x10-0x2f, and 0x20-0x2f
	 * hold the 16 wave RAM bytes (offsets 0x30-0x3f).
	 */
	private final int[] regs = new int[0x30];
	/**
	 * Transient, so it is not serialized; readObject recreates it empty. It holds little-endian
	 * 16-bit samples, left then right.
	 */
	private transient ByteArrayOutputStream pcm = new ByteArrayOutputStream(8192);

	private boolean powered;
	/**
	 * Accumulates cycles times SAMPLE_RATE, and each CPU_CLOCK's worth emits one stereo sample, so
	 * a sample comes about every 95.1 cycles with no rounding drift.
	 */
	private int sampleCounter;
	private int frameCounter;
	/**
	 * Sequencer step 0-7; reset sets 7 so that the first step clocks the envelopes and then wraps
	 * to 0.
	 */
	private int frameStep;

	public Apu() {
		reset();
	}

	public void reset() {
		for (int i = 0; i < regs.length; i++) {
			regs[i] = 0;
		}
		powered = true;
		// Power-on values for NR50, NR51 and the stored NR52 byte; 0x77 puts both sides at full
		// level.
		regs[0x14] = 0x77;
		regs[0x15] = 0xf3;
		regs[0x16] = 0xf1;
		sampleCounter = 0;
		frameCounter = 0;
		frameStep = 7;
		square1.disable();
		square2.disable();
		wave.disable();
		noise.disable();
		pcm.reset();
	}

	public int read(int address) {
		// Only the low seven bits select a register, so 0xff10 and 0x10 reach the same offset;
		// anything outside 0x10-0x3f reads 0xff.
		int offset = address & 0x7f;
		if (offset < 0x10 || offset > 0x3f) {
			return 0xff;
		}
		if (offset == 0x26) {
			// NR52 is rebuilt on every read: bit 7 is power, bits 0-3 are the channel enabled
			// flags, and bits 4-6 read as 1.
			return 0x70
					| (powered ? 0x80 : 0x00)
					| (square1.enabled ? 0x01 : 0x00)
					| (square2.enabled ? 0x02 : 0x00)
					| (wave.enabled ? 0x04 : 0x00)
					| (noise.enabled ? 0x08 : 0x00);
		}
		if (offset >= 0x30) {
			return regs[offset - 0x10] & 0xff;
		}
		// The OR masks force bits that cannot be read back to 1. For example, NR14 written 0xc5
		// reads 0xff, since only bit 6 shows. Offsets with no case, such as the frequency-low
		// registers, read 0xff.
		return switch (offset) {
			case 0x10 -> regs[0x00] | 0x80;
			case 0x11 -> regs[0x01] | 0x3f;
			case 0x12 -> regs[0x02];
			case 0x14 -> regs[0x04] | 0xbf;
			case 0x16 -> regs[0x06] | 0x3f;
			case 0x17 -> regs[0x07];
			case 0x19 -> regs[0x09] | 0xbf;
			case 0x1a -> regs[0x0a] | 0x7f;
			case 0x1c -> regs[0x0c] | 0x9f;
			case 0x1e -> regs[0x0e] | 0xbf;
			case 0x21 -> regs[0x11];
			case 0x22 -> regs[0x12];
			case 0x23 -> regs[0x13] | 0xbf;
			case 0x24 -> regs[0x14];
			case 0x25 -> regs[0x15];
			default -> regs[offset - 0x10] | 0xff;
		};
	}

	public void write(int address, int value) {
		int offset = address & 0x7f;
		int data = value & 0xff;
		if (offset < 0x10 || offset > 0x3f) {
			return;
		}
		if (offset == 0x26) {
			// NR52 is never stored; its state is derived from the power flag and channels
			if ((value & 0x80) == 0) {
				// Power-off clears offsets 0x10-0x2f but leaves wave RAM. Power-on only sets the
				// flag, so the registers stay zero and the sequencer keeps its step.
				for (int i = 0; i < 0x20; i++) {
					regs[i] = 0;
				}
				powered = false;
				square1.disable();
				square2.disable();
				wave.disable();
				noise.disable();
				return;
			}
			if (!powered) {
				powered = true;
			}
			return;
		} else if (!powered && offset < 0x30) {
			// While powered off only the length registers accept writes
			if (!isLengthRegister(offset)) {
				return;
			}
			// The square length registers keep only the 6-bit length and drop the duty bits, and
			// the channel length counter is loaded at once.
			regs[offset - 0x10] = lengthRegisterValue(offset, data);
			updateLengthFromRegister(offset);
			return;
		}
		// The byte is stored before any side effect, so trigger and the channel code see the new
		// value. On this path a length write is stored, and the counter takes it at the next
		// trigger.
		regs[offset - 0x10] = data;
		if (offset >= 0x30) {
			wave.writeWaveRam(offset - 0x30, data);
			return;
		}
		// Bit 7 of NRx4 triggers a channel. An NRx2 write with bits 3-7 clear, or an NR30 write
		// with bit 7 clear, turns the channel off at once.
		switch (offset) {
			case 0x14:
				if ((value & 0x80) != 0) {
					square1.trigger();
				}
				break;
			case 0x12:
				if ((value & 0xf8) == 0) {
					square1.disable();
				}
				break;
			case 0x19:
				if ((value & 0x80) != 0) {
					square2.trigger();
				}
				break;
			case 0x17:
				if ((value & 0xf8) == 0) {
					square2.disable();
				}
				break;
			case 0x1a:
				if ((value & 0x80) == 0) {
					wave.disable();
				}
				break;
			case 0x1e:
				if ((value & 0x80) != 0) {
					wave.trigger();
				}
				break;
			case 0x21:
				if ((value & 0xf8) == 0) {
					noise.disable();
				}
				break;
			case 0x23:
				if ((value & 0x80) != 0) {
					noise.trigger();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Does nothing while powered off. Otherwise it runs channel timers first, then any due
	 * sequencer steps, then any due samples.
	 */
	public void tick(int cycles) {
		if (!powered) {
			return;
		}
		square1.tick(cycles);
		square2.tick(cycles);
		wave.tick(cycles);
		noise.tick(cycles);
		frameCounter += cycles;
		// CPU_CLOCK / 512 = 8192 cycles per step, so a large cycles value runs several steps in
		// one call.
		while (frameCounter >= CPU_CLOCK / 512) {
			frameCounter -= CPU_CLOCK / 512;
			clockFrameSequencer();
		}
		// Example: tick(100) from zero adds 4,410,000, crosses 4,194,304 once, writes one sample
		// and leaves 215,696.
		sampleCounter += cycles * SAMPLE_RATE;
		while (sampleCounter >= CPU_CLOCK) {
			sampleCounter -= CPU_CLOCK;
			writeSample();
		}
	}

	public byte[] drainPcm16() {
		byte[] out = pcm.toByteArray();
		pcm.reset();
		return out;
	}

	private void clockFrameSequencer() {
		// Steps 0, 2, 4 and 6 clock length, steps 2 and 6 clock the sweep, and step 7 clocks the
		// envelopes.
		if ((frameStep & 1) == 0) {
			square1.clockLength();
			square2.clockLength();
			wave.clockLength();
			noise.clockLength();
		}
		if (frameStep == 2 || frameStep == 6) {
			square1.clockSweep();
		}
		if (frameStep == 7) {
			square1.clockEnvelope();
			square2.clockEnvelope();
			noise.clockEnvelope();
		}
		frameStep = (frameStep + 1) & 7;
	}

	private void writeSample() {
		// NR51: low nibble routes channels to the right output, high nibble to the left
		int nr51 = regs[0x15] & 0xff;
		int ch1 = square1.output();
		int ch2 = square2.output();
		int ch3 = wave.output();
		int ch4 = noise.output();
		int right = 0;
		int left = 0;
		if ((nr51 & 0x01) != 0) {
			right += ch1;
		}
		if ((nr51 & 0x02) != 0) {
			right += ch2;
		}
		if ((nr51 & 0x04) != 0) {
			right += ch3;
		}
		if ((nr51 & 0x08) != 0) {
			right += ch4;
		}
		if ((nr51 & 0x10) != 0) {
			left += ch1;
		}
		if ((nr51 & 0x20) != 0) {
			left += ch2;
		}
		if ((nr51 & 0x40) != 0) {
			left += ch3;
		}
		if ((nr51 & 0x80) != 0) {
			left += ch4;
		}
		// Each NR50 level 0-7 becomes a multiplier 1-8 over 4. For example, a left sum of 30 at
		// level 7 gives 30*8/4 = 60, then 60*256 = 15360.
		int nr50 = regs[0x14] & 0xff;
		int leftVolume = ((nr50 >> 4) & 0x07) + 1;
		int rightVolume = (nr50 & 0x07) + 1;
		left = left * leftVolume / 4;
		right = right * rightVolume / 4;
		writePcm(clamp(left * 256));
		writePcm(clamp(right * 256));
		// Caps the buffer at one second of stereo frames (44,100 × 4 bytes); if the caller drains
		// less often, the whole backlog is dropped.
		if (pcm.size() > SAMPLE_RATE * 4) {
			pcm.reset();
		}
	}

	private void writePcm(int sample) {
		pcm.write(sample & 0xff);
		pcm.write((sample >> 8) & 0xff);
	}

	private int clamp(int value) {
		if (value < Short.MIN_VALUE) {
			return Short.MIN_VALUE;
		}
		if (value > Short.MAX_VALUE) {
			return Short.MAX_VALUE;
		}
		return value;
	}

	private int frequency(int low, int high) {
		// 11-bit frequency: the low register byte plus bits 0-2 of the high register.
		return ((regs[high] & 0x07) << 8) | regs[low];
	}

	private int squarePeriod(int low, int high) {
		// Frequency 1750 gives (2048-1750)*4 = 1192 cycles per duty step; the floor of 4 applies
		// at 2047.
		return Math.max(4, (2048 - frequency(low, high)) * 4);
	}

	private boolean isLengthRegister(int offset) {
		// NR11, NR21, NR31 and NR41.
		return offset == 0x11 || offset == 0x16 || offset == 0x1b || offset == 0x20;
	}

	private int lengthRegisterValue(int offset, int value) {
		if (offset == 0x11 || offset == 0x16) {
			return value & 0x3f;
		}
		return value & 0xff;
	}

	private void updateLengthFromRegister(int offset) {
		switch (offset) {
			case 0x11 -> square1.setLength(64 - (regs[0x01] & 0x3f));
			case 0x16 -> square2.setLength(64 - (regs[0x06] & 0x3f));
			case 0x1b -> wave.setLength(256 - (regs[0x0b] & 0xff));
			case 0x20 -> noise.setLength(64 - (regs[0x10] & 0x3f));
			default -> {
			}
		}
	}

	/**
	 * Pending PCM is not saved, so a restored Apu starts with an empty buffer.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		pcm = new ByteArrayOutputStream(8192);
	}

	/**
	 * channel1 selects base 0 (NR10-NR14) or base 5, whose base+1 to base+4 are NR21-NR24, and
	 * enables the sweep logic.
	 */
	private final class Square implements Serializable {
		private static final long serialVersionUID = 1L;
		private final boolean channel1;
		private boolean enabled;
		private int timer;
		private int dutyStep;
		private int length;
		private int volume;
		private int envelopeCounter;
		private int sweepTimer;
		private int sweepShadow;
		private boolean sweepEnabled;

		Square(boolean channel1) {
			this.channel1 = channel1;
		}

		void disable() {
			enabled = false;
			dutyStep = 0;
			timer = 0;
			length = 0;
			volume = 0;
			envelopeCounter = 0;
			sweepTimer = 0;
			sweepShadow = 0;
			sweepEnabled = false;
		}

		void trigger() {
			int base = channel1 ? 0 : 5;
			// The channel is enabled only when NRx2 bits 3-7 are nonzero. Length is 64 minus the
			// 6-bit field, so 1-64 length clocks.
			enabled = (regs[base + 2] & 0xf8) != 0;
			length = 64 - (regs[base + 1] & 0x3f);
			if (length == 0) {
				length = 64;
			}
			volume = (regs[base + 2] >> 4) & 0x0f;
			envelopeCounter = regs[base + 2] & 0x07;
			timer = squarePeriod(base + 3, base + 4);
			if (channel1) {
				// The shadow takes the current frequency. A nonzero shift runs an overflow check
				// at once, so a trigger that would step past 2047 stays off.
				sweepShadow = frequency(3, 4);
				sweepTimer = sweepPeriod();
				sweepEnabled = sweepPeriod() != 0 || sweepShift() != 0;
				if (sweepShift() != 0 && calculateSweepFrequency() > 2047) {
					enabled = false;
				}
			}
		}

		void tick(int cycles) {
			if (!enabled) {
				return;
			}
			timer -= cycles;
			int base = channel1 ? 0 : 5;
			// A loop rather than one subtraction, so a tick longer than one period advances
			// several steps and keeps the remainder.
			while (timer <= 0) {
				timer += squarePeriod(base + 3, base + 4);
				dutyStep = (dutyStep + 1) & 7;
			}
		}

		void setLength(int value) {
			length = value == 0 ? 64 : value;
		}

		void clockLength() {
			int base = channel1 ? 0 : 5;
			if (!enabled || (regs[base + 4] & 0x40) == 0 || length <= 0) {
				return;
			}
			length--;
			if (length == 0) {
				enabled = false;
			}
		}

		void clockSweep() {
			// sweepTimer counts down once per sweep clock; at zero it reloads from the period, or
			// from 8 when the period is 0.
			if (!channel1 || !sweepEnabled || --sweepTimer > 0) {
				return;
			}
			sweepTimer = sweepPeriod();
			if (sweepTimer == 0) {
				sweepTimer = 8;
			}
			if (sweepPeriod() == 0 || sweepShift() == 0) {
				return;
			}
			int next = calculateSweepFrequency();
			if (next > 2047) {
				enabled = false;
				return;
			}
			if (sweepShift() != 0) {
				sweepShadow = next;
				// The new frequency is written back into NR13 and the low bits of NR14 so
				// squarePeriod uses it. A second calculation turns the channel off if the next
				// step would overflow.
				regs[0x03] = next & 0xff;
				regs[0x04] = (regs[0x04] & 0xf8) | ((next >> 8) & 0x07);
				if (calculateSweepFrequency() > 2047) {
					enabled = false;
				}
			}
		}

		void clockEnvelope() {
			int base = channel1 ? 0 : 5;
			int period = regs[base + 2] & 0x07;
			// A zero period or counter stops the envelope. Otherwise every period-th call moves
			// volume one step up (bit 3 set) or down, within 0-15.
			if (!enabled || period == 0 || envelopeCounter <= 0) {
				return;
			}
			envelopeCounter--;
			if (envelopeCounter != 0) {
				return;
			}
			envelopeCounter = period;
			if ((regs[base + 2] & 0x08) != 0) {
				if (volume < 0x0f) volume++;
			} else if (volume > 0) {
				volume--;
			}
		}

		int output() {
			if (!enabled) {
				return 0;
			}
			int base = channel1 ? 0 : 5;
			int duty = (regs[base + 1] >> 6) & 0x03;
			// dutyStep 0 takes the highest bit; 1 gives +volume and 0 gives -volume, so output is
			// -15 to 15.
			int bit = (DUTY[duty] >> (7 - dutyStep)) & 0x01;
			return bit == 0 ? -volume : volume;
		}

		private int sweepPeriod() {
			return (regs[0x00] >> 4) & 0x07;
		}

		private int sweepShift() {
			return regs[0x00] & 0x07;
		}

		private int calculateSweepFrequency() {
			// With shadow 1024 and shift 2, delta is 256, giving 768 when NR10 bit 3 selects
			// decrease, else 1280.
			int delta = sweepShadow >> sweepShift();
			return (regs[0x00] & 0x08) != 0 ? sweepShadow - delta : sweepShadow + delta;
		}
	}

	private final class Wave implements Serializable {
		private static final long serialVersionUID = 1L;
		private boolean enabled;
		private int length;
		private int position;
		private int timer;

		void disable() {
			enabled = false;
			timer = 0;
			position = 0;
			length = 0;
		}

		void writeWaveRam(int index, int value) {
			regs[0x20 + index] = value & 0xff;
		}

		void trigger() {
			enabled = (regs[0x0a] & 0x80) != 0;
			length = 256 - regs[0x0b];
			if (length == 0) {
				length = 256;
			}
			position = 0;
			// The timer is (2048 - frequency) * 2 cycles per sample, with a floor of 2; playback
			// restarts at the first nibble.
			timer = Math.max(2, (2048 - frequency(0x0d, 0x0e)) * 2);
		}

		void tick(int cycles) {
			if (!enabled) {
				return;
			}
			timer -= cycles;
			while (timer <= 0) {
				timer += Math.max(2, (2048 - frequency(0x0d, 0x0e)) * 2);
				position = (position + 1) & 31;
			}
		}

		void setLength(int value) {
			length = value == 0 ? 256 : value;
		}

		void clockLength() {
			if (!enabled || (regs[0x0e] & 0x40) == 0 || length <= 0) {
				return;
			}
			length--;
			if (length == 0) {
				enabled = false;
			}
		}

		int output() {
			if (!enabled) {
				return 0;
			}
			// NR32 bits 5-6: 0 mutes, and 1, 2 and 3 play full, half or quarter by shifting.
			// Subtracting 8 centres the result at -8 to 7.
			int level = (regs[0x0c] >> 5) & 0x03;
			if (level == 0) {
				return 0;
			}
			// Two samples per byte, high nibble first; for example, position 5 reads the low
			// nibble of wave byte 2.
			int packed = regs[0x20 + (position >> 1)] & 0xff;
			int sample = ((position & 1) == 0) ? (packed >> 4) & 0x0f : packed & 0x0f;
			sample = switch (level) {
				case 1 -> sample;
				case 2 -> sample >> 1;
				default -> sample >> 2;
			};
			return sample - 8;
		}
	}

	private final class Noise implements Serializable {
		private static final long serialVersionUID = 1L;
		private boolean enabled;
		private int length;
		private int volume;
		private int envelopeCounter;
		private int timer;
		/**
		 * 15-bit shift register, reseeded to all ones on trigger and on disable.
		 */
		private int lfsr = 0x7fff;

		void disable() {
			enabled = false;
			timer = 0;
			length = 0;
			volume = 0;
			envelopeCounter = 0;
			lfsr = 0x7fff;
		}

		void trigger() {
			enabled = (regs[0x11] & 0xf8) != 0;
			length = 64 - (regs[0x10] & 0x3f);
			if (length == 0) {
				length = 64;
			}
			volume = (regs[0x11] >> 4) & 0x0f;
			envelopeCounter = regs[0x11] & 0x07;
			lfsr = 0x7fff;
			timer = noisePeriod();
		}

		void tick(int cycles) {
			if (!enabled) {
				return;
			}
			timer -= cycles;
			while (timer <= 0) {
				timer += noisePeriod();
				// Feedback is bit 0 XOR bit 1, shifted in at bit 14; when NR43 bit 3 is set it is
				// also copied into bit 6.
				int bit = (lfsr ^ (lfsr >> 1)) & 0x01;
				lfsr = (lfsr >> 1) | (bit << 14);
				if ((regs[0x12] & 0x08) != 0) {
					lfsr = (lfsr & ~0x40) | (bit << 6);
				}
			}
		}

		void setLength(int value) {
			length = value == 0 ? 64 : value;
		}

		void clockLength() {
			if (!enabled || (regs[0x13] & 0x40) == 0 || length <= 0) {
				return;
			}
			length--;
			if (length == 0) {
				enabled = false;
			}
		}

		void clockEnvelope() {
			int period = regs[0x11] & 0x07;
			if (!enabled || period == 0 || envelopeCounter <= 0) {
				return;
			}
			envelopeCounter--;
			if (envelopeCounter != 0) {
				return;
			}
			envelopeCounter = period;
			if ((regs[0x11] & 0x08) != 0) {
				if (volume < 0x0f) volume++;
			} else if (volume > 0) {
				volume--;
			}
		}

		int output() {
			if (!enabled) {
				return 0;
			}
			// Bit 0 clear gives +volume and bit 0 set gives -volume.
			return (lfsr & 0x01) == 0 ? volume : -volume;
		}

		private int noisePeriod() {
			int code = regs[0x12];
			// For example, NR43 0x23 gives divisor 48 shifted left by 2, which is 192 cycles per
			// shift.
			return Math.max(4, NOISE_DIVISORS[code & 0x07] << ((code & 0xff) >> 4 & 0x0f));
		}
	}
}
