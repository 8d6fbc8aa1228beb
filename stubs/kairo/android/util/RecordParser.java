// Stand-in for the framework's kairo.android.util.RecordParser (BootForm.java), the record conversion over pack 0.
// A plain parser only: it decodes nothing, and the five tables that the conversion is given are not used.
// A record, big-endian as StreamUtil reads it: a short count and that many ints (numbers), a short count and that many ints (codes),
// a short count and that many strings (names).
package kairo.android.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class RecordParser {

	public int[] numbers;
	public int[] codes;
	public String[] names;

	public RecordParser(int[] supportIndex, int[] cardGroup, int[] cardSlot, int[] pending, int[][] statTable) {
	}

	public void parse(byte[] record) {
		InputStream in = new ByteArrayInputStream(record);
		numbers = new int[StreamUtil.readShort(in)];
		for (int i = 0; i < numbers.length; i++) {
			numbers[i] = StreamUtil.readInt(in);
		}
		codes = new int[StreamUtil.readShort(in)];
		for (int i = 0; i < codes.length; i++) {
			codes[i] = StreamUtil.readInt(in);
		}
		names = new String[StreamUtil.readShort(in)];
		for (int i = 0; i < names.length; i++) {
			names[i] = StreamUtil.readString(in);
		}
	}
}
