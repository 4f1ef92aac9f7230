/*
 * Checks the Utils helpers: hex encoding both ways, the six-byte timestamp, the expected length
 * for each message id, and the conversion of numbers to four big-endian bytes.
 */
package it.jalsarex.omnia.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class UtilsTest
{
	@Test
	public void hexBothWays()
	{
		// Covers zero padding, the top positive byte and negative bytes: -1 must encode as ff.
		byte[] bytes = {0, 10, 127, (byte) 0xab, -1};
		assertEquals("000a7fabff", Utils.ByteArrayToHex(bytes));
		assertArrayEquals(bytes, Utils.HexToByteArray("000a7fabff"));
	}

	@Test
	public void timeStampIsYearMonthDayHourMinuteSecond()
	{
		Calendar now = Calendar.getInstance();
		byte[] ts = Utils.getTimeStamp();
		assertEquals(6, ts.length);
		// The year is kept as two digits and the month is 1-based, unlike Calendar's 0-based
		// MONTH.
		assertEquals(now.get(Calendar.YEAR) % 100, ts[0]);
		assertEquals(now.get(Calendar.MONTH) + 1, ts[1]);
		assertEquals(now.get(Calendar.DATE), ts[2]);
	}

	@Test
	public void messageLengthsById()
	{
		assertEquals(24, Utils.getMsgLength((byte) 1));
		assertEquals(30, Utils.getMsgLength((byte) 2));
		assertEquals(3, Utils.getMsgLength((byte) 3));
		assertEquals(20, Utils.getMsgLength((byte) 4));
		assertEquals(20, Utils.getMsgLength((byte) 9));
	}

	@Test
	public void intAndLongToFourBigEndianBytes()
	{
		assertArrayEquals(new byte[] {1, 2, 3, (byte) 0xff}, Utils.getByteArrayFromInteger(0x010203ff));
		// 0x7f01020304 needs five bytes; only the low four, 01 02 03 04, are kept.
		assertArrayEquals(new byte[] {1, 2, 3, 4}, Utils.getByteArrayFromLong(0x7f01020304L));
	}
}
