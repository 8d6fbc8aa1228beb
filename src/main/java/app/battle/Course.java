/*
 * Holds one course's data, parsed from a tab-separated row, plus its saved progress: a status, a
 * cleared flag and a list of scores. Each score is keyed by the date and race id read from a
 * RaceProgram's calendar row. getScore, resultFor and setScore all find entries through
 * findResult. setScore updates the first matching entry and appends a new one only when none
 * matches. load and save handle status, cleared and the score list in the same field order, so the
 * two must change together.
 */
package app.battle;

import app.state.RanchState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class Course extends Entity
{
	/**
	 * Read by getCode for the padded resource name and by getIndex to pick a slot in
	 * RanchState.courseSlots.
	 */
	public int code;
	public String name;
	public int difficulty;
	public String imageName;
	public int timeLimit;

	/**
	 * setStatus only ever sets this to true; only load can set it back to false.
	 */
	public boolean cleared;

	public int status;
	public Vector results; // int[3] entries: [date, raceId, score]

	private static RanchState state;

	/**
	 * Columns in order: index, name, difficulty, image name, code, time limit, flags. A
	 * non-numeric column throws NumberFormatException.
	 */
	public Course(String s)
	{
		if (state == null) state = RanchState.getInstance();

		String[] part = kairo.android.util.StringUtil.split(s, "\t", true);
		index = Integer.parseInt(part[0]);
		name = part[1];
		difficulty = Integer.parseInt(part[2]);
		imageName = part[3];
		code = Integer.parseInt(part[4]);
		timeLimit = Integer.parseInt(part[5]);
		flags = Integer.parseInt(part[6]);
		// Starts empty, so getScore returns -1 until setScore or load adds an entry.
		results = new Vector();
	}

	/**
	 * An entry matches on the date and race id read from columns 1 and 3 of the race's calendar
	 * row. The first match wins, and null means none was stored.
	 */
	private int[] findResult(RaceProgram race, int calendarIndex)
	{
		int date = race.tables[calendarIndex][1];
		int raceId = race.tables[calendarIndex][3];
		int result[] = null;

		for (int i = 0; i < results.size(); i++)
		{
			result = (int[])results.elementAt(i);

			if ((result[0] == date) && (result[1] == raceId))
			{
				return result;
			}
		}

		return null;
	}

	public final int resultFor(RaceProgram race)
	{
		return getScore(race, race.currentIndex);
	}

	public final int getScore(RaceProgram race, int calendarIndex)
	{
		int result[] = findResult(race, calendarIndex);

		// -1 means no entry matches this calendar row's date and race id.
		return (result == null) ? -1 : result[2];
	}

	public final String getCode()
	{
		return "course" + kairo.android.util.StringUtil.padWith(String.valueOf(code), '0');
	}

	public final void setStatus(int newStatus)
	{
		status = newStatus;

		// Any other status leaves cleared as it was, so a course once cleared stays cleared while
		// the game runs.
		if (status == 1)
		{
			cleared = true;
		}
	}

	public final void load(InputStream stream)
	{
		status = kairo.android.util.StreamUtil.readShort(stream);
		cleared = kairo.android.util.StreamUtil.readBoolean(stream);

		// Replaces the whole list rather than merging it, with the entry count read as a single
		// byte before the entries.
		results = new Vector();
		int count = kairo.android.util.StreamUtil.readByte(stream);

		for (int i = 0; i < count; i++)
		{
			int result[] = new int[3];
			result[0] = kairo.android.util.StreamUtil.readShort(stream);
			result[1] = kairo.android.util.StreamUtil.readShort(stream);
			result[2] = kairo.android.util.StreamUtil.readInt(stream);
			results.addElement(result);
		}
	}

	public final void save(OutputStream stream) throws IOException
	{
		// Layout that load expects: short status, boolean cleared, byte count, then for each entry
		// a short date, a short race id and an int score.
		kairo.android.util.StreamUtil.writeShort(stream, (short)status);
		kairo.android.util.StreamUtil.writeBoolean(stream, cleared);
		kairo.android.util.StreamUtil.writeByte(stream, (byte)results.size());

		int result[];
		for (int i = 0; i < results.size(); i++)
		{
			result = (int[])results.elementAt(i);
			kairo.android.util.StreamUtil.writeShort(stream, (short)result[0]);
			kairo.android.util.StreamUtil.writeShort(stream, (short)result[1]);
			kairo.android.util.StreamUtil.writeInt(stream, result[2]);
		}
	}

	public final int getIndex()
	{
		RanchState game = RanchState.getInstance();
		// Example: code 9 with 5 slots goes through RanchState.clamp with bounds 0 and 4. If that
		// slot is null, the loop below returns the first non-null slot, such as 1.
		int result = RanchState.clamp(code, 0, game.courseSlots.length - 1);

		if (game.courseSlots[result] == null)
		{
			for (result = 0; result < game.courseSlots.length; result++)
			{
				if (game.courseSlots[result] != null)
				{
					return result;
				}
			}

			// Reached only when every slot is null.
			result = 0;
		}

		return result;
	}

	public final void setScore(RaceProgram race, int score)
	{
		int calendarIndex = race.currentIndex;
		int result[] = findResult(race, calendarIndex);

		// A new entry takes its date and race id from the current calendar row. The array is
		// stored in the list, so writing result[2] below updates the saved score in place.
		if (result == null)
		{
			result = new int[3];
			result[0] = race.tables[calendarIndex][1];
			result[1] = race.tables[calendarIndex][3];
			results.addElement(result);
		}

		result[2] = score;
	}
}
