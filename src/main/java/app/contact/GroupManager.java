package app.contact;

import app.util.ErrorMessages;

import android.os.Handler;
import android.util.LongSparseArray;

import app.integrity.IntegrityChecker;
import app.media.util.AppUtils;
import app.request.RequestInfo;

import com.google.android.gms.maps.model.LatLng;
import com.raltevex.cbip.R;
import com.raltevex.mainapp.AppPreferences;
import com.raltevex.mainapp.MainApp;
import com.raltevex.mainapp.dualwatch.DualWatchManager;

import it.dravelia.midland.MidlandClient;
import it.dravelia.midland.MidlandListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton class that manages the application's central data.
 */
public class GroupManager {
	
	/**
	 * Lazily creates the single instance. The constructor creates a Handler bound to the calling
	 * thread's Looper, so the first call must come from a Looper thread.
	 */
	public static GroupManager getInstance() {
		if (instance == null) {
			instance = new GroupManager();
		}
		return instance;
	}
	
	/**
	 * Information about a device: serial, version and group creation capability
	 */
	class ServiceConfig {
		public String serial;
		public String version;
		public boolean createGroups;		
	}
	
	private static GroupManager instance;
	
	private List<Group> groups = new ArrayList<Group>();
	private LongSparseArray<Contact> users = new LongSparseArray<Contact>();
	private List<PositionRecord> records = new ArrayList<PositionRecord>();
	private List<MapMarker> memberPositions = new ArrayList<MapMarker>();
	private List<MapMarker> nearbyPositions = new ArrayList<MapMarker>();
	private LongSparseArray<MapMarker> positionsById = new LongSparseArray<MapMarker>();
	private List<Long> pinnedIds = new ArrayList<Long>();
	private List<Long> blockedIds = new ArrayList<Long>();
	private List<Long> blacklistIds = new ArrayList<Long>();
	private Set<Long> systemAdmins = new HashSet<Long>();
	private Set<Long> systemMods = new HashSet<Long>();
	/**
	 * (0, 0) means no known position; see hasPosition().
	 */
	private LatLng position = new LatLng(0, 0);
	private String nearestName;
	private long userId;
	private int addGroups;
	private int featureMask;
	private int flags;
	/**
	 * -100 marks no current group and no pending id.
	 */
	private long currentGroupId = -100;
	private long pendingId = -100;
	private int lockedUserId = 0;
	/**
	 * Null until the first 6801 update; getOnlineCount then falls back to the group's own value.
	 */
	private LongSparseArray<Integer> onlineCounts;
	
	private final ServiceConfig dmInfo = new ServiceConfig();
	private final ServiceConfig pdInfo = new ServiceConfig();
	private final ServiceConfig dhInfo = new ServiceConfig();
	
	private String email;
	private int accountType;
	private boolean promo;
	private Set<Long> deniedIds = new HashSet<Long>();
	
	private String audioParamPhone;
	private String audioParamCb;
	
	private int callState;
		
	/**
	 * The listener is already set here because field initializers run before the constructor body.
	 */
	private GroupManager() {
		MidlandClient client = MidlandClient.getInstance();
		listener.init();
		client.addListener(listener);
		handler = new Handler();
	}
	
	private Runnable refreshTask = new Runnable() {

		@Override
		public void run() {
			MidlandClient.getInstance().send(7700);
			// Random delay between 30 and 35 s. For example, Math.random() = 0.4 gives 1000 * 32.0
			// = 32000 ms.
			long time = (long) (1000 * ((30.0 + Math.random() * 5.0)));
			handler.postDelayed(this, time);
		}		
	};
	
	/**
	 * True only when every bit of the argument is set; a flag of 0 is always true.
	 */
	private boolean hasFlag(int flag) {
		return (flags & flag) == flag;
	}
	
	/**
	 * Checks whether this device can create groups
	 * @return true if there is any device capable of working as a group owner, false otherwise
	 */
	public boolean canCreateGroups() {
		// Flag 1 grants creation on its own. Flags 2, 4 and 8 grant it only when the DM, PD or DH
		// serial respectively is known.
		boolean isCapable = hasFlag(1);
		if (!isCapable) {
			isCapable = hasFlag(2) && hasDmSerial();
		}
		if (!isCapable) {
			isCapable = hasFlag(4) && hasPdSerial();
		}		
		if (!isCapable) {
			isCapable = hasFlag(8) && hasDhSerial();
		}
		
		return isCapable;
	}

	public Group getCurrentGroup() {
		return findGroup(currentGroupId);
	}
	
	public long getCurrentGroupId() {
		return currentGroupId;
	}
	
	public boolean isSelfPrivileged() {
		return getPrivilegeLevel(userId) > 0;
	}
		
	/**
	 * Tells whether this device is locked to the specified user.
	 * 
	 * @param userId
	 * 	who
	 * @return true if it matches, false otherwise
	 */
	public boolean isLockedTo(long userId) {
		return lockedUserId == userId;
	}
	
	/**
	 * Consumes the available ID only if it matches the one passed
	 * @param id
	 * @return true if action was performed, false otherwise
	 */
	public boolean consumePending(long id) {
		// -100 means no pending id. Any other call clears pendingId even on a mismatch, so an id
		// can be consumed at most once.
		if (id == -100) {
			return false;
		}
		boolean success = pendingId == id;
		pendingId = -100;
		return success;
	}
	
	private class Listener extends MidlandListener {

		@Override
		public void onUpdate(int type, int param1, int param2, String data) {
			switch (type) {
				case 510: {
					// Current group and call state
					currentGroupId = param1;
					callState = param2;
					if (!isCallInProgress()) {
						DualWatchManager.getInstance().selectById(currentGroupId);
					}
					break;
				}
				case 604:
					// Additional contacts
					loadContacts(GroupManager.this, data);
					break;
				case 512: {
					long[] fields = ErrorMessages.parseLongArray(data); 
					Group group = findGroup(currentGroupId);
					if (group != null) {
						if (fields[0] == group.groupId) {
							MidlandClient.getInstance().sendCommand(501, 1, 0, null);
						}
					}
					break;
				}
				case 7701: {
					// Nearby positions
					List<MapMarker> list = new ArrayList<MapMarker>();
					try {
						JSONArray positions = new JSONObject(data).getJSONArray("positions");
						for (int i = 0; i < positions.length(); i++) {
							JSONArray pos = positions.getJSONArray(i);
							long id = pos.getLong(0);
							double lat = pos.getDouble(1);
							double lng = pos.getDouble(2);
							MapMarker marker = new MapMarker(id, new LatLng(lat, lng), true, -1L);
							marker.setAttributes(11, false, false);
							list.add(marker);
						}
					} catch (Exception e) {
					}
					GroupManager.this.nearbyPositions = list;
					rebuildPositions(GroupManager.this);
					break;
				}

				// Stops the refresh chain until a 104 or 76090 update restarts it.
				case 103:
					handler.removeCallbacks(refreshTask);
					break;					
					
				case 76090: {
					boolean locked = param1 == 1;
					MainApp app = MainApp.getInstance();
					AppPreferences prefs = new AppPreferences(app);
					prefs.setLockPreference(locked);
					// falls through to restart the refresh task
				}
				// Reached directly or by falling through from 76090. Removing first keeps a single
				// pending refresh chain; the first refresh runs 5 s later.
				case 104: {
					// Manage restart of the refresh task
					handler.removeCallbacks(refreshTask);
					int delay = 5000;
					handler.postDelayed(refreshTask, delay);																									
					break;
				}
						
				case 6061: {
					// Member positions
					List<MapMarker> list = new ArrayList<MapMarker>();
					try {
						JSONArray positions = new JSONObject(data).getJSONArray("list");
						if (positions.length() > 0) {
							for (int i = 0; i < positions.length(); i++) {
								JSONArray pos = positions.getJSONArray(i);
								long id = pos.getLong(0);
								boolean active = pos.getInt(2) == 1;
								long groupId = pos.getInt(3);
								double lat = pos.getDouble(4);
								double lng = pos.getDouble(5);
								int level = pos.getInt(6);
								boolean highlighted = pos.optInt(7) == 1;
								boolean pinned = pos.optInt(8) == 1;
								MapMarker marker = new MapMarker(id, new LatLng(lat, lng), active, groupId);
								marker.setAttributes(level, highlighted, pinned);
								list.add(marker);
							}
						}
					} catch (JSONException e) {
					}
					memberPositions = list;
					rebuildPositions(GroupManager.this);
					if(positionsById.get(userId) != null) {
						position = positionsById.get(userId).getPosition();
					}
					break;
				}
					
				// Records and nearestName are reset before parsing, so null data leaves them
				// empty. The local "records" shadows the field, hence the qualified add below.
				case 7652:
					// Position records
					records.clear();
					nearestName = "";
					if (data != null) {
						try {
							JSONObject records = new JSONObject(data);
							JSONArray recs = records.getJSONArray("recs");
							for (int i = 0; i < recs.length(); i++) {
								JSONArray pos = recs.getJSONArray(i);
								PositionRecord rec = new PositionRecord();
								rec.name = pos.getString(0);
								rec.status = pos.getInt(1);
								rec.latitude = pos.getDouble(2);
								rec.longitude = pos.getDouble(3);
								// Seconds to milliseconds, for example 12.345 s becomes 12345 ms.
								rec.timestamp = (long) (pos.getDouble(4) * 1000.0);
								rec.rank = pos.optInt(5);
								rec.note = AppUtils.decodeUrlTrimmed(pos.optString(6), MAX_NOTE_LENGTH);
								GroupManager.this.records.add(rec);
							}
							nearestName = records.optString("nearest", "");
						} catch (JSONException e) {
						}
					}
					break;
					
				// optString yields "" for a missing key, which makes the matching hasXxSerial()
				// false. The audio parameters change only when dm_audio_param_phone is present;
				// otherwise the previous values stay.
				case 20004:
					// Device information
					try {
						JSONObject devices = new JSONObject(data);
						dmInfo.serial = devices.optString("dm_serial");
						dmInfo.version = devices.optString("dm_version");
						dmInfo.createGroups = devices.optInt("dm_create_groups") == 1;
						
						pdInfo.serial = devices.optString("pd_serial");							
						pdInfo.version = devices.optString("pd_version");
						pdInfo.createGroups = devices.optInt("pd_create_groups") == 1;
						
						dhInfo.serial = devices.optString("dh_serial");							
						dhInfo.version = devices.optString("dh_version");
						dhInfo.createGroups = devices.optInt("dh_create_groups") == 1;
						
						if (devices.has("dm_audio_param_phone")) {
							audioParamPhone = devices.optString("dm_audio_param_phone", "");
							audioParamCb = devices.optString("dm_audio_param_cb", "");
						}						
					} catch (JSONException e) {
						// Ignore
					}												
					break;
					
				case 102: {
					// Authentication results
					if (param1 != 1070) {
						switch (param1) {
							case 106: {
								// Clear the stored integrity response
								IntegrityChecker.getInstance();
								MainApp app = MainApp.getInstance();
								AppPreferences prefs = new AppPreferences(app);
								prefs.setSafetynetResponse(null);
								// The answer carries the integrity configuration: the check runs with it.
								IntegrityChecker.getInstance().loadConfig(data);
								IntegrityChecker.getInstance().verify(app);
								return;
							}
							case 107:
							case 108:
								break;
							default:
								return;
						}
					}
					try {
						JSONObject auth = new JSONObject(data);
						// getLong throws when "userid" is absent, so the rest of the parse is
						// skipped and every value below keeps its previous state.
						userId = auth.getLong("userid");
						MainApp.getInstance().setAuthToken(auth.optString("session", ""));
						
						// Defaults of 15 and 11 apply when the keys are missing.
						int retry = auth.optInt("gps", 15);
						int volume = auth.optInt("android_max_zoom", 11);
						
						MainApp.getInstance().setLocationInterval(retry);
						MainApp.getInstance().setMapsMaxZoom(volume);
						
						// The admin and moderator sets are replaced only when their array is
						// present; otherwise the previous contents stay.
						JSONArray sysAdmins = auth.optJSONArray("system_admins");
						if (sysAdmins != null) {
							systemAdmins.clear();
							for (int i = 0; i < sysAdmins.length(); i++) {
								systemAdmins.add(sysAdmins.optLong(i));
							}
						}
						JSONArray mods = auth.optJSONArray("system_mods");
						if (mods != null) {
							systemMods.clear();
							for (int i = 0; i < mods.length(); i++) {
								systemMods.add(mods.optLong(i));
							}
						}
						addGroups = auth.optInt("add_groups", 0);
						featureMask = auth.optInt("feature_mask");
					} catch (JSONException e) {
					}
					break;
				}
					
				case 1071: {
					// Account information
					try {
						JSONObject info = new JSONObject(data);
						accountType = info.getInt("type");
						email = AppUtils.decodeUrl(info.getString("email"));
						promo = info.getInt("promo") == 1;
					} catch (JSONException e) {						
						e.printStackTrace();
					}
					break;
				}
					
				case 7603:
					blacklistIds = ErrorMessages.parseLongList(data);
					break;
					
				// Builds a fresh group list and swaps it in even if parsing fails, so a bad entry
				// keeps only the groups parsed before it. adminId comes from admin[0], and
				// getOwnedGroupIds compares it with userId.
				case 513: {
					// Authorized groups
					List<Group> list = new ArrayList<Group>();
					if (data != null) {
						try {
							JSONObject gjson = new JSONObject(data);
							JSONArray garray = gjson.getJSONArray("groups");
							
							for (int i = 0; i < garray.length(); i++) {
								JSONObject g = garray.getJSONObject(i);
								
								final long groupId = g.getLong("id");
								final String name = AppUtils.decodeUrl(g.getString("name"));
								final long firstAdminId = g.getJSONArray("admin").getLong(0);
								final int groupType = g.getInt("type");	
								final int lang = g.getInt("lang");
								
								JSONArray jmembers = g.getJSONArray("members");
								List<Member> members = new ArrayList<Member>();
								for (int j = 0; j < jmembers.length(); j++) {
									long m = jmembers.getJSONArray(j).getLong(0);
									members.add(new Member(m));
								}	
								Group group = new Group(groupId, name, members, firstAdminId, groupType, lang);
								g.optString("icon_id", null);
								
								// For type 7 the owner id is taken from call_end in seconds
								// multiplied by 1000.
								if (groupType == 7) {
									group.setCallEnd((long)(1000 * g.optDouble("call_end", 0)));
								}
								final String colorString = g.optString("rgb_color");
								group.setHexCode(colorString); // N.B. Even for regular groups!
								if (group.isOpen()) {
									group.zoom = g.optInt("zoom") == 1;
									
									// Parse mute property
									group.mute = g.optInt("mute") == 1;
									
									// Parse hide_admin property
									group.hideAdmin = g.optInt("hide_admin") == 1;
									
									// Parse added property
									group.added = g.optInt("added") == 1;
									
									// Open group properties
									group.board = g.optInt("board");		
									
									group.states.clear();
									JSONObject states = g.optJSONObject("sub_admins");
									if (states != null) {
										Iterator<?> stateKeys = states.keys();
										while(stateKeys.hasNext() ) {
										    String stateKey = (String) stateKeys.next();
										    // Keys must be numeric ids; ids of 0 or below are
										    // ignored.
										    long id = Long.parseLong(stateKey);
										    if (id > 0) {
										    	boolean state = states.optInt(stateKey) == 1;
										    	group.states.put(id, state);
										    }
										}
									}
								}
								
								JSONArray extras = g.optJSONArray("ext_admins");
								if (extras != null) {
									for(int e = 0; e < extras.length(); e++) {
										long adminId = extras.getLong(e);
										group.markAdded(adminId);
									}
								}
								JSONArray mods = g.optJSONArray("ext_mods");
								if (mods != null) {
									for(int m = 0; m < mods.length(); m++) {
										long modId = mods.getLong(m);
										group.markRemoved(modId);
									}
								}
								list.add(group);
							}
						} catch (JSONException e) {
						}
					}		
					groups = list;
					DualWatchManager.getInstance().reloadLists();
					break;
				}
					
				// The full list clears all users before loading. 604 merges into the existing map.
				case 402:
					// Full contact list
					clearUsers();
					loadContacts(GroupManager.this, data);
					break;
					
				// Counts replace the previous map entirely, then are copied into each group's
				// onlineCount.
				case 6801: {
					// Online counters per group
					LongSparseArray<Integer> counts = new LongSparseArray<Integer>();
					try {
						JSONObject clist = new JSONObject(data);
						JSONArray counters = clist.getJSONArray("list");
						for (int i = 0; i < counters.length(); i++) {
							JSONObject counter = counters.getJSONObject(i);
							counts.put(counter.getInt("group"), counter.getInt("online"));
						}
					} catch (JSONException e) {						
					}
					onlineCounts = counts;
					applyOnlineCounts(GroupManager.this, onlineCounts);
					break;
				}
				case 6803: {
					Group group = findGroup(param1);
					if (group != null) {
						group.onlineCount = param2;
					}
					break;
				}
				case 60001:
					pinnedIds = ErrorMessages.parseLongList(data);
					break;
				case 60000:
					blockedIds = ErrorMessages.parseLongList(data);
					break;					
				case 61000:
					flags = param1;
					break;
					
				case 7608:
					lockedUserId = param1;
					break;
					
				// Ids are only ever added to deniedIds, so a denial lasts for the life of this
				// instance.
				case 7601: {
					RequestInfo info = new RequestInfo(data);
					if (info.getType() == 1) {
						if (info.hasOperation("deny") || info.hasOperation("notpermitted")) {
							deniedIds.add((long) info.senderId);
						}
					}
					break;
				}
					
				default:
					break;
			}
		}
	};
	
	MidlandListener listener = new Listener();
	private Handler handler;
	/**
	 * Notes in position records are trimmed to this many characters.
	 */
	private static final int MAX_NOTE_LENGTH = 20;
	
	/**
	 * Tells whether the user was authorized by the server to work with a specific target ID.
	 * 
	 * @param userId
	 * @return true if no explicitly denied ack message was received
	 */
	public boolean isNotDenied(long userId) {
		return !deniedIds.contains(userId);
	}
	
	/**
	 * Tells whether information about the PD device is available
	 * @return true if the PD info is available, false otherwise
	 */
	public boolean hasPdSerial() {
		String serial = pdInfo.serial;
		return serial != null && serial.length() > 0;
	}
	
	/**
	 * Tells whether information about the DM device is available
	 * @return true if the DM info is available, false otherwise
	 */
	public boolean hasDmSerial() {
		String serial = dmInfo.serial;
		return serial != null && serial.length() > 0;
	}
	
	public boolean hasDhSerial() {
		String serial = dhInfo.serial;
		return serial != null && serial.length() > 0;
	}
	
	public String getDmVersion() {
		return hasDmSerial()?dmInfo.version:null;
	}
	
	/**
	 * Returns the full group list
	 * @return the complete list of groups the user is a member of
	 */
	public List<Group> getGroups() {
		// Returns the live list. A 513 update swaps in a new list, so a held reference keeps the
		// old groups.
		return groups;
	}
	
	/**
	 * Returns a filtered list of groups including only those with an ID above 3
	 * @return the resulting list of regular groups
	 */
	public List<Group> getRegularGroups() {
		// Returns a new list; groups with id 3 or below are left out.
		List<Group> filtered = new ArrayList<Group>();
		for (int i = 0; i < groups.size(); i++) {
			if (groups.get(i).groupId > 3) {
				filtered.add(groups.get(i));
			}
		}
		return filtered;
	}
	
	/**
	 * Returns the last position records received by the server
	 * @return the full list of nearby records
	 */
	public List<PositionRecord> getNearbyRecords() {
		return records;
	}
	
	/**
	 * A group absent from the online counts falls back to its onlineCount, and an unknown
	 * group returns 0.
	 */
	public int getOnlineCount(long id) {
		// Counts from the online list take priority over the group's own value
		Integer count = null;
		if (onlineCounts != null) {
			count = onlineCounts.get(id);
		}
		if (count == null) {
			Group group = findGroup(id);
			if (group != null) {
				return group.onlineCount;
			}
			return 0;
		}
		return count;
	}
	
    /**
     * Returns the user's own contact profile
     * @return the unique profile
     */
    public Contact getSelfUser() {
    	return users.get(userId);
    }
    
    /**
     * Returns the user's own ID
     * @return the unique ID
     */
    public long getUserId() {
    	return userId;
    }
	
	/**
	 * Returns the user's last known position
	 * @return the current position
	 */
	public LatLng getPosition() {
		return position;
	}
	
	/**
	 * Returns the nearest name received with the position records
	 * @return the nearest name, empty if none was received
	 */
	public String getNearestName() {
		return nearestName;
	}
	
	public Group findGroup(long groupId) {
		for (int j = 0; j < groups.size(); j++) {
			Group group = groups.get(j);
			if (group.groupId == groupId) {
				return group;
			}
		}
		return null;
	}
	
	public String getAudioParamPhone() {
		return audioParamPhone != null ? audioParamPhone : "";
	}

	public String getAudioParamCb() {
		return audioParamCb != null ? audioParamCb : "";
	}
	
	/**
	 * Returns the user's profile matching the specified ID
	 * @param userId
	 * @return the profile
	 */
	public Contact getUser(long userId) {
		return users.get(userId);
	}
	
	public List<Long> getPinnedIds() {
		return pinnedIds;
	}
	
	public boolean isBlocked(long userId) {
		return blockedIds.contains(userId);
	}
	
	/**
	 * Only types 0 and 8 count as owned, and only where adminId equals the own user id.
	 */
	public List<Long> getOwnedGroupIds() {
		List<Long> list = new ArrayList<Long>();
		for (int i = 0; i < groups.size(); i++) {
			Group group = groups.get(i);
			boolean regular = group.getType() == 0 || group.getType() == 8;
			if (regular && group.adminId == userId) {
				list.add(group.groupId);
			}
		}
		return list;
	}
	
	/**
	 * Returns the icon id of the contact matching the specified ID.
	 * 
	 * If the user is banned then it will return {@code null}
	 * 
	 * @param userId
	 * 	who
	 * @return the icon id or {@code null} if the contact is missing or user is blocked
	 */
	public String getUserIconId(long userId) {
		if (blockedIds.contains(userId)) {
			return null;
		}
		Contact u = users.get(userId);
		if (u != null) {
			return u.getIconId();
		} 
		return null;
	}
	
	public int getAccountType() {
		return accountType;
	}	
	
	public String getEmail() {
		return email;
	}
	
	public boolean isDeviceFeatureEnabled() {
		return (featureMask & 8) == 8;
	}
	
	public boolean isPromo() {
		return promo;
	}
		
	/**
	 * Tells whether a contact has its visible flag set
	 * @param userId
	 * 	who
	 * @return {@code true} if set, {@code false} otherwise or if there is no contact data.
	 */
	public boolean hasUserFlag(long userId) {
		Contact contact = users.get(userId);
		if (contact != null) {
			return contact.isVisible();
		}
		return false;
	}
	
	/**
	 * @param userId
	 * @return {@code true} if user has tag, {@code false} if not or does not exist
	 */
	public boolean hasUserTag(long userId) {
		Contact contact = users.get(userId);
		if (contact != null) {
			return contact.isSpecial();
		}
		return false;
	}
	
	public void resetUserFlags() {
		for (int i = 0; i < users.size(); i++) {
			long id = users.keyAt(i);
			Contact u = users.get(id);
			u.resetLastSeen();
			u.unpin();
		}
	}
	
	public void clearUsers() {
		users.clear();
	}
	
	public List<Contact> getBlacklistedUsers() {
		List<Contact> list = new ArrayList<Contact>();
		for (int i = 0; i < users.size(); i++) {
			long id = users.keyAt(i);
			Contact u = users.get(id);
			if (getInstance().isBlacklisted(u.userId)) {
				list.add(u);
			}
		}
		return list;
	}

	public List<Contact> getSortedUsers() {
		List<Contact> list = new ArrayList<Contact>();
		for (int i = 0; i < users.size(); i++) {
			long id = users.keyAt(i);
			Contact u = users.get(id);
			if (u.isVerified()) {
				list.add(u);
			}
		}
		// Uses Contact's natural ordering.
		Collections.sort(list);
		return list;
	}
	
	/**
	 * Returns the displayed label assigned to the profile
	 * matching the specified ID.
	 * 
	 * @param userId
	 * 	who
	 * @return the label or an empty string if the contact is missing
	 */
	public String getUserTitle(long userId) {
		Contact u = users.get(userId);
		if (u == null) {
			return "";
		}
		return u.getDisplayName();
	}
	
	/**
	 * Returns the best label for a peer ID using the following selection criteria:
	 * <ul>
	 * <li>If the contact with the specified ID exists then return its name, otherwise:</li>
	 * <li>return the unknown nickname label when <code>unknownIfMissing</code> is true, an empty string otherwise</li>
	 * </ul>
	 * 
	 * @param userId
	 * 	who
	 * @param unknownIfMissing
	 * 	if true, return the unknown nickname label when no contact is found
	 * @return the resulting label 
	 */
	public String getNickname(long userId, boolean unknownIfMissing) {
		Contact u = users.get(userId);
		if (u == null) {
			return unknownIfMissing ? MainApp.getInstance().getString(R.string.unknown_nick) : "";
		}
		return u.name;
	}
	
	/**
	 * Returns the best label for a peer ID.
	 * 
	 * @see #getNickname(long, boolean)
	 * @param userId
	 * 	who
	 * @return the name or the unknown nickname label if the user is not found
	 */
	public String getNicknameOrUnknown(long userId) {
		return getNickname(userId, true);
	}
	
	/**
	 * Returns the member state for a peer ID.
	 * 
	 * @param userId
	 * 	who
	 * @param groupId
	 * 	where
	 * @return the member state or 0 if the group is not found
	 */
	public int getGroupRole(long userId, long groupId) {
		Group g = findGroup(groupId);
		if (g != null) {
			return g.getMemberState(userId);
		}
		return 0;
	}
	
	/**
	 * Returns the privilege level of a user:
	 * <ul>
     * <li>System Administrator (2)</li>
     * <li>System Moderator (1)</li>
     * <li>Basic user (0)</li>
     * </ul>
     *
     * @param userId
     *  who
	 * @return the privilege level
	 */
	public int getPrivilegeLevel(long userId) {
		if(systemAdmins.contains(userId)) {
			return 2;
		}
		if(systemMods.contains(userId)) {
			return 1;
		}
		return 0;
	}
	
	public LongSparseArray<MapMarker> getPositionsById() {
		return positionsById;
	}
	
	/**
	 * Tells whether a position is known for the local user
	 * 
	 * @return true if the position is set and not (0, 0), false otherwise
	 */
	public boolean hasPosition() {
		// Treats the initial (0, 0) as unknown.
		return position != null && !position.equals(new LatLng(0, 0));
	}	
	
	/**
	 * Tells whether the specified contact is on the blacklist
	 * @param userId
	 * 	who
	 * @return true if found, false otherwise
	 */
	public boolean isBlacklisted(long userId) {
		return blacklistIds.contains(userId);
	}
		
	/**
	 * Rebuilds the markers by contact ID: own and valid member positions first,
	 * then nearby positions not already present
	 */
	private static void rebuildPositions(GroupManager gm) {
		// Member markers go in first, so nearby markers never replace them. The own marker is kept
		// even with an invalid position, and the own id is never taken from the nearby list.
		gm.positionsById.clear();
		for (int i = 0; i < gm.memberPositions.size(); i++) {
			MapMarker m = gm.memberPositions.get(i);
			if (m.getContactId() == gm.userId || AppUtils.isValidLatLng(m.getPosition())) {
				gm.positionsById.put(m.getContactId(), m);
			}
		}
		for (int i = 0; i < gm.nearbyPositions.size(); i++) {
			MapMarker m = gm.nearbyPositions.get(i);
			if(gm.positionsById.get(m.getContactId()) == null && m.getContactId() != gm.userId) {
				gm.positionsById.put(m.getContactId(), m);
			}
		}
	}
	
	public boolean isCallInProgress() {
		return callState > 0;
	}
	
	public boolean isPttActive() {
		return callState == 2;
	}

	/**
	 * Ids -1 and 1 are skipped. On a parse error the contacts read before it are still stored.
	 * Existing entries with the same id are replaced and others are left alone, so callers decide
	 * whether to clear first.
	 */
	private static void loadContacts(GroupManager gm, String data) {
		List<Contact> contacts = new ArrayList<Contact>();
		if (data != null) {
			try {
				JSONObject cjson = new JSONObject(data);
				JSONArray clist = cjson.getJSONArray("list");
	            for (int i = 0; i < clist.length(); i++) {
	            	JSONArray c = clist.getJSONArray(i);
	            	long id = c.getLong(0);
	            	if (id == -1 || id == 1) {
	            		continue;
	            	}
	            	String name = AppUtils.decodeUrl(c.getString(1));
	            	String nick = AppUtils.decodeUrlTrimmed(c.getString(2), 20);
	            	boolean pinned = c.getInt(3) == 1;
	       			String iconId = c.optString(4, "");
	       			long lastSeen = c.getLong(5);
	       		    int rank = c.getInt(6);
	            	int countryId = c.getInt(7);
	            	int permissions = c.getInt(8);
	            	c.optInt(9);
	            	int activity = c.optInt(10);
	            	boolean verified = c.optInt(11) == 1;
	            	Contact u = new Contact(id, name, nick, pinned, lastSeen, rank);
	            	u.setCountryId(countryId);
	            	u.setPermissions(permissions);
	            	u.setIconId(iconId);
	            	u.setBadgeCount(activity);
	            	u.setVisible(verified);
	            	contacts.add(u);
	            }
			} catch (JSONException e) {
				
			}
		} 
		for (int i = 0; i < contacts.size(); i++) {
			Contact ci = contacts.get(i);
			gm.users.put(ci.userId, ci);			
		}
	}

	/**
	 * Groups missing from counts keep their previous onlineCount.
	 */
	private static void applyOnlineCounts(GroupManager gm, LongSparseArray<Integer> counts) {
		for (int i = 0; i < gm.groups.size(); i++) {
			Group g = gm.groups.get(i);
			Integer count = counts.get(g.groupId);
			if (count != null) {
				g.onlineCount = count;
			}
		}
	}
	
	public boolean canAddGroups() {
		return addGroups > 0;
	}

	/**
	 * Counts devices that report a serial and can create groups. For example, DM and PD capable
	 * with 1 owned group gives 2 > 1, which is true.
	 */
	public boolean needsMoreOwners() {
		if (!canAddGroups()) {
			return false;
		}
		int ownedGroups = getOwnedGroupIds().size();
		int hpCount = 0;
		if (hasDmSerial() && dmInfo.createGroups) {
			hpCount += 1;
		}
		if (hasPdSerial() && pdInfo.createGroups) {
			hpCount += 1;
		}
		if (hasDhSerial() && dhInfo.createGroups) {
			hpCount += 1;
		}
		// With add_groups set to 2, a user with no capable device and no owned group still needs
		// an owner.
		if (addGroups == 2 && hpCount == 0 && ownedGroups == 0) {
			return true;
		}
		String.format("HW: %d - OWNED GROUPS: %d", hpCount, ownedGroups);
		return hpCount > ownedGroups;
	}

}
