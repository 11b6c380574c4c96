/*
 * Serializable data holder for one position record, whose public fields are filled one at a time
 * from parsed server data.
 */
package app.contact;

import java.io.Serializable;

public class PositionRecord implements Serializable {
	
	public static String serverUrl;
	public String name;
	public int status;
	public double latitude;
	public double longitude;
	/**
	 * Holds milliseconds, because the parser multiplies the received seconds value by 1000.
	 */
	public long timestamp;
	public int rank;
	public String note;
	
}
