package com.dorlevo.searchjobs.persistence.utils;

public class DatabaseUtils
{

	/**
	 * Get a comma separated list of placeholders for use in an IN clause of a SQLite query
	 * @param count The number of placeholders
	 */
	public static String makePlaceholders(int count)
	{
		// An IN clause with no placeholders is invalid SQL, so zero or negative counts are
		// rejected.
		if(count < 1)
			throw new RuntimeException("No placeholders");
		else
		{
			// Exact length: one "?" plus count-1 of ", ?" would be 3*count-2 characters, so this
			// capacity is only a starting size the builder grows past; for count 3 the result is
			// "?, ?, ?".
			StringBuilder sb = new StringBuilder(count * 2 - 1);
			sb.append("?");

			for(int i=1;i<count;i++)
				sb.append(", ?");

			return sb.toString();
		}
	}

}
