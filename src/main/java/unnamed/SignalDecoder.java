/*
 * Recovers bytes from recorded audio samples by measuring the sample widths between alternating
 * positive and negative edges and turning those widths into bits. decodeSignal tries each mode in
 * levels in turn, and each mode has its own edge detector. The widths go through a state machine
 * that waits for a run of short sync pulses and then packs bits into bytes. The first result that
 * checkFrame accepts is returned. findPreamble and isValidSignal reuse the same edge helpers to
 * find a sync run or a wide gap.
 */
package unnamed;

public final class SignalDecoder
{
	private static boolean enabled;
	// 依次尝试的解码方式
	private static final int[] levels;
	private static String tag;

	static
	{
		// Index 0 keeps its default of 0, so the modes run 0 through 9. Mode 0 uses findEdge,
		// modes 1 to 3 use their own detectors, and modes 4 to 9 end their attempt with no bytes.
		int[] values = new int[10];
		values[1] = 1;
		values[2] = 2;
		values[3] = 3;
		values[4] = 4;
		values[5] = 5;
		values[6] = 6;
		values[7] = 7;
		values[8] = 8;
		values[9] = 9;
		levels = values;
		tag = new String();
	}

	public SignalDecoder()
	{
		super();
	}

	// 按每种方式解码，成功则返回字节数
	public static int decodeSignal(short[] samples, int signalLength, byte[] output)
	{
		for (int mode : levels) {
			// The buffer is cleared for every mode so that bytes from a failed attempt do not
			// carry over.
			for (int k = 0; k < 2048; k++) {
				output[k] = 0;
			}
			short[] window = new short[44];
			int byteCount = 0;
			boolean negative = true;
			int bitCount = 0;
			byte currentByte = 0;
			int bitValue = 0;
			int shortCount = 0;
			int inFrame = 0;
			int syncCount = 0;
			int width;
			// negative flips before each measurement, so the widths alternate polarity, and the
			// first search is for the positive polarity.
			for (int pos = 0; pos < signalLength - 176; pos += width) {
				negative ^= true;
				if (mode == 0) {
					width = findEdge(samples, pos, pos + 176, negative);
				} else {
					int peak = 500;
					if (2 == mode) {
						System.arraycopy(samples, pos, window, 0, 44);
						removeOffset(window, 44);
						int threshold = averageMagnitude(window, 0, 44);
						// The average is at least 500, and only above that is it cut to two
						// thirds: 900 becomes 600, while 500 stays 500.
						if (threshold > 500) {
							threshold = threshold * 2 / 3;
						}
						width = findThresholdCrossing(window, 0, 44, threshold, negative);
					} else if (1 == mode) {
						int end = pos + 44;
						for (int k = pos; k < end; k++) {
							int magnitude;
							if (samples[k] > 0) {
								magnitude = samples[k];
							} else {
								magnitude = -samples[k];
							}
							if (magnitude > peak) {
								peak = magnitude;
							}
						}
						// peak starts at 500, so the threshold is never below 333. A peak of 900
						// gives 600, and the crossing is searched from pos to the end of the
						// array.
						int threshold = peak * 2 / 3;
						width = findThresholdCrossing(samples, pos, samples.length, threshold, negative);
					} else {
						if (3 != mode) {
							byteCount = 0;
							break;
						}
						int end = pos + 176;
						if (negative) {
							int edge = findPositiveRun(samples, findNegativeRun(samples, pos, end), end);
							width = edge - pos;
							if (width <= 176) {
								int best = edge;
								int maxDrop = 0;
								// Unlike findEdge, this accepts the steepest two-sample drop from
								// above 500 to any negative value, without checking the samples
								// that follow.
								for (int k = pos + 2; k < edge - 4; k++) {
									int previous = k - 2;
									if (samples[previous] - samples[k] > maxDrop && samples[k] < 0
											&& samples[previous] > 500) {
										maxDrop = samples[previous] - samples[k];
										best = k;
									}
								}
								width = best - pos;
							}
						} else {
							int edge = findNegativeRun(samples, findPositiveRun(samples, pos, end), end);
							width = edge - pos;
							if (width <= 176) {
								int best = edge;
								int maxRise = 0;
								for (int k = pos + 2; k < edge - 4; k++) {
									int previous = k - 2;
									if (samples[k] - samples[previous] > maxRise && samples[previous] > -500
											&& samples[k] < 0) {
										maxRise = samples[k] - samples[previous];
										best = k;
									}
								}
								width = best - pos;
							}
						}
					}
				}
				// Outside a frame, widths 6 to 15 count as sync pulses. A width of 16 to 26 after
				// more than 10 of them opens a frame with bit value 1 and one short pulse already
				// counted. Any other width falls through and clears the sync count.
				frame: {
					if (inFrame != 0) {
						int nextShortCount;
						// A short width (6 to 16) emits a bit, repeating the last value, only when
						// shortCount reaches 2, so normally two shorts make one bit. A long width
						// flips the value and emits at once. It also sets shortCount to 2, so the
						// very next short emits as well.
						if (width < 16.5 && width > 5) {
							shortCount++;
							if (shortCount < 2) {
								continue;
							}
							nextShortCount = 0;
						} else {
							nextShortCount = 2;
							// A width of 33 or more ends the frame. A frame that checkFrame
							// accepts stops the scan; otherwise the state resets and the sync
							// count is cleared below.
							if (width >= 33) {
								if (byteCount > 0 && checkFrame(output, byteCount)) {
									break;
								}
								byteCount = 0;
								bitCount = 0;
								inFrame = 0;
								break frame;
							}
							bitValue = 1 - bitValue;
							// Widths of 5 or less also land in this branch and flip the bit. Any
							// width under 22 is raised to 22, so the scan then advances at least
							// 22 samples.
							if (width < 22) {
								width = 22;
							}
						}
						// Bits enter most significant first; after eight bits the byte is stored,
						// and reaching 2048 bytes stops the scan.
						currentByte = (byte) (currentByte << 1 | bitValue);
						if (++bitCount > 7) {
							if (byteCount < 2048) {
								output[byteCount] = currentByte;
								byteCount++;
								shortCount = nextShortCount;
								bitCount = 0;
								currentByte = 0;
								continue;
							}
							break;
						}
						shortCount = nextShortCount;
						continue;
					}
					if (width >= 6) {
						if (width < 16) {
							syncCount++;
							continue;
						}
						if (width < 27) {
							if (syncCount > 10) {
								bitValue = 1;
								shortCount = 1;
								inFrame = 1;
							}
							continue;
						}
					}
				}
				syncCount = 0;
			}
			if (byteCount > 0 && checkFrame(output, byteCount)) {
				return byteCount;
			}
		}
		return 0;
	}

	private static int findEdge(short[] samples, int start, int end, boolean negative)
	{
		// The edge lies where a run of five negatives is followed by a run of five positives. If
		// that is within 176 samples, the edge moves back to the steepest two-sample drop to below
		// -500 that is followed by four more negatives, if one exists. Wider spans are returned
		// unchanged.
		if (negative) {
			int edge = findPositiveRun(samples, findNegativeRun(samples, start, end), end);
			int width = edge - start;
			if (width > 176) {
				return width;
			}
			int best = edge;
			int maxDrop = 0;
			for (int k = start + 2; k < edge - 4; k++) {
				int previous = k - 2;
				if (samples[previous] - samples[k] > maxDrop && samples[k] < -500 && samples[k + 1] < 0
						&& samples[k + 2] < 0 && samples[k + 3] < 0 && samples[k + 4] < 0) {
					maxDrop = samples[previous] - samples[k];
					best = k;
				}
			}
			return best - start;
		}
		// This is the mirror case: the steepest rise to above 500 that is followed by four more
		// positive samples.
		int edge = findNegativeRun(samples, findPositiveRun(samples, start, end), end);
		int width = edge - start;
		if (width > 176) {
			return width;
		}
		int best = edge;
		int maxRise = 0;
		for (int k = start + 2; k < edge - 4; k++) {
			int previous = k - 2;
			if (samples[k] - samples[previous] > maxRise && samples[k] > 500 && samples[k + 1] > 0
					&& samples[k + 2] > 0 && samples[k + 3] > 0 && samples[k + 4] > 0) {
				maxRise = samples[k] - samples[previous];
				best = k;
			}
		}
		return best - start;
	}

	public static int findPreamble(short[] samples, int length)
	{
		boolean negative = true;
		int pos = 0;
		boolean edgeNegative = true;
		int syncCount = 0;
		int limit;
		while (true) {
			// The threshold is two thirds of the average magnitude over the next 176 samples.
			// Widths 8 to 15 count as sync, and a width of 16 to 26 after more than 10 of them
			// marks the preamble at pos.
			limit = length - 176;
			if (pos >= limit) {
				pos = 0;
				break;
			}
			int end = pos + 176;
			int width = findThresholdCrossing(samples, pos, end, averageMagnitude(samples, pos, end) * 2 / 3, edgeNegative);
			edgeNegative ^= true;
			if (width >= 8) {
				if (width < 16) {
					syncCount++;
				} else {
					if (width <= 26 && syncCount > 10) {
						break;
					}
					syncCount = 0;
				}
			} else {
				syncCount = 0;
			}
			pos += width;
		}
		// A match at position 0 cannot be told apart from no match, so both go on to the second
		// pass.
		if (pos > 0) {
			return pos;
		}

		// 去除偏移后再查找一次
		short[] window = new short[176];
		int count = 0;
		int width;
		// limit is still length - 176 from the first pass. Each window is recentred before
		// thresholding, and the method returns 0 when nothing is found.
		for (int offset = 0; offset < limit; offset += width) {
			System.arraycopy(samples, offset, window, 0, 176);
			removeOffset(window, 176);
			width = findThresholdCrossing(window, 0, 176, averageMagnitude(window, 0, 176) * 2 / 3, negative);
			negative ^= true;
			if (width >= 8) {
				if (width < 16) {
					count++;
					continue;
				}
				if (width <= 26 && count > 10) {
					return offset;
				}
			}
			count = 0;
		}
		return 0;
	}

	public static boolean isValidSignal(short[] samples, int length)
	{
		int pos = 0;
		boolean negative = true;
		while (true) {
			int limit = length - 176;
			if (pos >= limit) {
				pos = -1;
				break;
			}
			negative ^= true;
			// Returns true as soon as any edge width exceeds 49 samples, and false once pos comes
			// within 176 samples of length without one.
			int width = findEdge(samples, pos, limit, negative);
			if (width > 49) {
				break;
			}
			pos += width;
		}

		return pos >= 0;
	}

	// CRC-8，多项式 0x07
	private static byte checksum(byte[] data, int length)
	{
		int i = 0;
		byte temp = 0;
		for (int j = 0; j < length; j++) {
			temp ^= data[j];
			i = 0;
			while (i < 8) {
				// temp is a sign-extended byte here, but the mask keeps only bit 7. The register
				// starts at 0 and shifts most significant bit first.
				if ((temp & 0x80) > 0) {
					temp <<= 1;
					temp ^= 0x07;
				} else {
					temp <<= 1;
				}
				i++;
			}
		}

		return temp;
	}

	private static int findNegativeRun(short[] samples, int start, int end)
	{
		int count = 0;
		for (; start < end; start++) {
			if (samples[start] < 0) {
				// Returns the first index of the run: for negatives at 10 to 14, count reaches 5
				// at index 14 and the method returns 10.
				if (++count > 4) {
					return start - 4;
				}
			} else {
				count = 0;
			}
		}
		return end;
	}

	private static int findThresholdCrossing(short[] samples, int start, int end, int threshold, boolean negative)
	{
		// The result is the offset of the first sample past the threshold in the chosen polarity,
		// 0 if the very first sample crosses it, or end - start if none does.
		if (negative) {
			int low = -threshold;
			for (int k = start; k < end; k++) {
				if (samples[k] < low) {
					return k - start;
				}
			}
		} else {
			for (int k = start; k < end; k++) {
				if (samples[k] > threshold) {
					return k - start;
				}
			}
		}
		return end - start;
	}

	public static void configure(String name, boolean enable)
	{
		if (enable) {
			String value;
			enabled = true;
			// When enabling, an empty name falls back to a fixed default tag, and name must not be
			// null because its length is read.
			if (name.length() > 0) {
				value = name;
			} else {
				value = "example-vendor";
			}

			tag = value;
			return;
		} else {
			enabled = false;
			tag = name;
		}
	}

	private static int findPositiveRun(short[] samples, int start, int end)
	{
		int count = 0;
		for (; start < end; start++) {
			if (samples[start] > 0) {
				if (++count > 4) {
					return start - 4;
				}
			} else {
				count = 0;
			}
		}
		return end;
	}

	private static boolean checkFrame(byte[] frame, int length)
	{
		// Two frame forms pass. The first starts with 96 and is exactly 131 bytes long. The second
		// starts with 2, has a second byte equal to length - 4, and has 3 as its second-to-last
		// byte. Both forms also need the CRC-8 over all bytes to be zero.
		if (96 == (frame[0] & 0xff)) {
			if (131 != length) {
				return false;
			}
			return checksum(frame, length) == 0;
		}
		if (2 == frame[0]) {
			if ((frame[1] & 0xff) != length - 4) {
				return false;
			}
			if (3 != frame[length - 2]) {
				return false;
			}
			if (checksum(frame, length) == 0) {
				return true;
			}
		}
		return false;
	}

	// 平均绝对幅度，最小为 500
	private static int averageMagnitude(short[] samples, int start, int end)
	{
		int sum = 0;
		int index = start;

		while (index < end) {
			int previous = sum;

			if (samples[index] > 0) {
				sum = previous + samples[index];
			} else {
				sum = previous + -samples[index];
			}
			++index;
		}
		// The range must not be empty, because the sum is divided by its length.
		sum = sum / (end - start);
		if (500 > sum) {
			return 500;
		}

		return sum;
	}

	// 去除直流偏移
	private static void removeOffset(short[] samples, int length)
	{
		int index = 0;
		int max = 0;
		int min = 0;

		while (index < length) {
			if (samples[index] > max) {
				max = samples[index];
			} else {
				if (samples[index] < min) {
					min = samples[index];
				}
			}
			++index;
		}

		// max and min both start at 0, so 0 always counts toward the midpoint. Samples between 200
		// and 800 give max 800, min 0, and a shift of 400.
		int middle = (max + min) / 2;
		index = 0;

		while (index < length) {
			samples[index] -= ((short) middle);
			++index;
		}
	}
}
