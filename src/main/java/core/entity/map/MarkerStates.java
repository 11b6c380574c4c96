/*
 * Fixed table of the known marker states, where ordinal gives a state's index by linear search.
 * Here each state equals its index, so ordinal(5) is 5 and ordinal(12) is -1.
 */
package core.entity.map;

/**
 * The marker states the server sends (6061 field 6; 11 marks a nearby user). A state's ordinal
 * picks its sprite column in MarkerIcons.
 */
public final class MarkerStates
{
	private static final int[] STATES = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };

	private MarkerStates()
	{
	}

	public static int[] values()
	{
		// Returns a copy, so callers cannot change the shared table.
		return STATES.clone();
	}

	/**
	 * -1 for a state not in the table.
	 */
	public static int ordinal(int state)
	{
		for (int i = 0; i < STATES.length; i++)
		{
			if (STATES[i] == state)
			{
				return i;
			}
		}
		return -1;
	}
}
