/*
 * Parses an incoming friendship or lock control message from JSON into a type and sender fields,
 * and builds the outgoing control JSON for either kind.
 */
package app.request;

import org.json.JSONException;
import org.json.JSONObject;

import app.media.util.AppUtils;

public class RequestInfo {

	/**
	 * 1 for friendcontrol, 2 for lockcontrol, 0 if parsing failed.
	 */
	private int type;
	/**
	 * Starts as "unk" so hasOperation never compares against null, even when parsing fails.
	 */
	private String operation = "unk";
	public int senderId;
	public String senderNick;
	public String senderIconId;

	public RequestInfo(String data) {
		try {
			JSONObject json = new JSONObject(data);
			JSONObject control = json.optJSONObject("friendcontrol");
			if (control != null)
				type = 1;
			else {
				// If neither object is present, getJSONObject throws, so type stays 0 and the
				// sender fields keep their defaults.
				control = json.getJSONObject("lockcontrol");
				type = 2;
			}
			operation = control.optString("op");
			senderId = control.optInt("sender");
			senderNick = AppUtils.decodeUrlTrimmed(control.optString("sender_nick"), 20);
			senderIconId = control.optString("sender_icon_id");
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Metodo statico per costruire il messaggio di controllo (amicizia o blocco) */
	public static String buildControlJson(int requestType, String operation, long recipientId) {
		JSONObject ret = new JSONObject();
		JSONObject obj = new JSONObject();
		try {
			obj.put("op", operation);
			obj.put("recipient", recipientId);
			// Example: (1, op, 42) gives {"friendcontrol":{"op":op,"recipient":42}}; any
			// requestType other than 1 or 2 returns an empty string.
			if (requestType == 1)
				ret.put("friendcontrol", obj);
			else if (requestType == 2)
				ret.put("lockcontrol", obj);
			else return "";
			return ret.toString();
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	public int getType() {
		return type;
	}

	public boolean hasOperation(String operation) {
		return this.operation.equals(operation);
	}
}
