// Stand-in for the native engine libMidland and the push-to-talk server: answers the app's commands from state in memory.
package it.dravelia.midland.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import app.contacts.ContactsExporter;
import it.dravelia.midland.PttUpdateListener;

/**
 * Stand-in for the native engine libMidland and the server behind it. stubs/midland/midland.c
 * hands every PttWrapper.Set to set(); the replies go back through PttWrapper.onUpdate, computed
 * from the state kept here in memory: this device's account, the users and public groups of the
 * seed file (stubs/resources/midland-seed.json), memberships, bans, contacts, the account's
 * blacklist and additional languages. HttpApi serves the same state on 127.0.0.1. Other users'
 * actions reach the app only through the public calls below.
 */
public final class Server {

    private static Server current;

    // Called by libMidland: a new engine starts with the seed state.
    static void start(PttUpdateListener engine) {
        if (current != null) {
            current.http.stop();
        }
        current = new Server(engine);
    }

    static void set(int command, int param1, int param2, String param3) {
        current.receive(command, param1, param2, param3);
    }

    // The engine's audio level: a steady level while the floor of the current group is taken.
    static float audioLevel() {
        return current != null && current.floors.containsKey(current.currentGroup) ? 0.5f : 0;
    }

    static void idle() {
    }

    /** The server of the running engine. */
    public static Server get() {
        return current;
    }

    /** A command the app sent. */
    public static final class Command {
        public final int code;
        public final int param1;
        public final int param2;
        public final String param3;

        Command(int code, int param1, int param2, String param3) {
            this.code = code;
            this.param1 = param1;
            this.param2 = param2;
            this.param3 = param3;
        }
    }

    static final class User {
        long id;
        String nick;
        int lang;
        int type;
        String phone;
        String email = "";
        boolean promo;
        double lat;
        double lng;
        boolean online;
        byte[] icon;
        // The group the user is active in (0: none).
        long group;
        // Contact permissions (2: may be added to a call).
        int permissions;
    }

    static final class Group {
        long id;
        String name;
        long owner;
        int type;
        int lang;
        boolean zoom;
        final Set<Long> members = new LinkedHashSet<>();
        final Set<Long> banned = new LinkedHashSet<>();
        boolean mute;
        boolean hideAdmin;
        int board = 1;
        // Sub-admins and whether each is shown (1) or hidden (0).
        JSONObject subAdmins = new JSONObject();
        // A call (type 7) ends at this time, in seconds.
        long callEnd;
        final Set<Long> admins = new LinkedHashSet<>();
    }

    private final PttUpdateListener engine;
    final HttpApi http;
    private final JSONObject seed;
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<Long, Group> groups = new LinkedHashMap<>();
    private final List<Command> received = new ArrayList<>();
    private final Set<Long> contacts = new LinkedHashSet<>();
    private final Random random = new Random();
    private User account;
    private String session;
    private long currentGroup;
    private String pendingPhone;
    private String smsCode;
    private long nextId = 1001;
    private int loginError;
    private String loginErrorText;
    // Talk: who holds the floor of each group, whether this device waits for the floor of its
    // current group, and whether the emergency talk is open to it.
    private final Map<Long, Long> floors = new LinkedHashMap<>();
    private boolean queued;
    private boolean emergency;
    // The account's blacklist and its additional languages (country ids).
    private final Set<Long> blacklist = new LinkedHashSet<>();
    private final List<Long> languages = new ArrayList<>();
    // Friendships, locks, bans, server messages and emergency recordings.
    private boolean loggedIn;
    private boolean reportAddressSent;
    private String folder;
    private boolean recording;
    private final Set<Long> friends = new LinkedHashSet<>();
    private final Set<Long> asked = new LinkedHashSet<>();
    private final Set<Long> lockAsked = new LinkedHashSet<>();
    private final Set<Long> unlockable = new LinkedHashSet<>();
    private final Set<Long> banned = new LinkedHashSet<>();
    private final Set<Long> silenced = new LinkedHashSet<>();
    private final List<EmergencyRecord> records = new ArrayList<>();
    private final List<JSONObject> messages = new ArrayList<>();
    // How many of the messages this session was served.
    private int served;
    private final Map<String, byte[]> images = new LinkedHashMap<>();
    private final List<byte[]> uploads = new ArrayList<>();
    private final List<String> reports = new ArrayList<>();
    private EmergencyRecord playing;
    private int played;

    private Server(PttUpdateListener engine) {
        this.engine = engine;
        try (InputStream in = Server.class.getResourceAsStream("/midland-seed.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            seed = new JSONObject(bytes.toString(StandardCharsets.UTF_8));
            JSONArray list = seed.getJSONArray("users");
            for (int i = 0; i < list.length(); i++) {
                JSONObject u = list.getJSONObject(i);
                User user = new User();
                user.id = u.getLong("id");
                user.nick = u.getString("nick");
                user.lang = u.getInt("lang");
                user.type = u.getInt("type");
                user.phone = u.getString("phone");
                user.lat = u.getDouble("lat");
                user.lng = u.getDouble("lng");
                user.online = u.getBoolean("online");
                user.permissions = u.optInt("permissions");
                users.put(user.id, user);
            }
            list = seed.getJSONArray("groups");
            for (int i = 0; i < list.length(); i++) {
                JSONObject g = list.getJSONObject(i);
                Group group = new Group();
                group.id = g.getLong("id");
                group.name = g.getString("name");
                group.owner = g.getLong("owner");
                group.type = g.getInt("type");
                group.lang = g.getInt("lang");
                JSONArray members = g.getJSONArray("members");
                for (int j = 0; j < members.length(); j++) {
                    group.members.add(members.getLong(j));
                }
                JSONArray banned = g.optJSONArray("banned");
                for (int j = 0; banned != null && j < banned.length(); j++) {
                    group.banned.add(banned.getLong(j));
                }
                groups.put(group.id, group);
                for (long id : group.members) {
                    if (users.get(id).group == 0) {
                        users.get(id).group = group.id;
                    }
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("midland-seed.json", e);
        }
        http = new HttpApi(this);
    }

    // Test and run calls

    /** Base address of the HTTP API, http://127.0.0.1:port. */
    public String httpBase() {
        return http.base();
    }

    /** Every command the app sent with this code, in order. */
    public synchronized List<Command> received(int code) {
        List<Command> list = new ArrayList<>();
        for (Command command : received) {
            if (command.code == code) {
                list.add(command);
            }
        }
        return list;
    }

    String regulation() {
        return seed.optString("regulation");
    }

    /** The seed's adverts as /advertisement serves them, banner images named by path. */
    JSONObject advertisement() {
        return seed.optJSONObject("advertisement");
    }

    /** The last command the app sent with this code, or null. */
    public synchronized Command last(int code) {
        List<Command> list = received(code);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** The code of the last verification SMS: none is delivered, so it is read here. */
    public synchronized String smsCode() {
        return smsCode;
    }

    /** Makes this device known to the server with an account that belongs to the given groups. */
    public synchronized long addAccount(String nick, int lang, long... groupIds) {
        createAccount();
        account.nick = nick;
        account.lang = lang;
        for (long id : groupIds) {
            groups.get(id).members.add(account.id);
        }
        return account.id;
    }

    /**
     * The server refuses the following logins with this 700 error (8005 app version, 8006, 8007
     * banned, 8008 registration limit) and its text; 0 lets them in again.
     */
    public synchronized void refuseLogin(int error, String text) {
        loginError = error;
        loginErrorText = text;
        if (loggedIn && error != 0) {
            push(700, error, 0, text);
        }
    }

    // Talk calls

    /**
     * The user starts (on) or stops talking in the group. This device hears it when the group is its
     * current one (6702/6703) and then goes back to idle (602 605), or takes the floor it waited for.
     */
    public synchronized void talk(long userId, long groupId, boolean on) {
        if (on) {
            floors.put(groupId, userId);
            if (groupId == currentGroup) {
                push(6702, (int) userId, (int) groupId, "{\"state\":0}");
            }
        } else {
            floors.remove(groupId, userId);
            if (groupId == currentGroup) {
                push(6703, (int) userId, (int) groupId, null);
                if (queued) {
                    queued = false;
                    floors.put(groupId, account.id);
                    push(602, 607, 0, "{\"state\":0}");
                    pushAudioDevice();
                } else {
                    push(602, 605, 0, null);
                }
            }
        }
    }

    /** The server opens (or closes) the emergency talk to this account (7610). */
    public synchronized void emergencyAvailable(boolean on) {
        emergency = on;
        push(7610, on ? 1 : 0, 0, null);
    }

    /** The link to the server drops: the engine reports that it is connecting again (105). */
    public synchronized void dropConnection() {
        push(105, 0, 0, null);
    }

    /** The group's owner hands it over to this device's account; the server pushes the groups again (513). */
    public synchronized void handOver(long groupId) throws JSONException {
        groups.get(groupId).owner = account.id;
        pushGroups();
    }

    // Console locks

    /**
     * Another user takes control of this device's console (0: the lock ends); the server pushes
     * 7608 with that user's id.
     */
    public synchronized void lock(long userId) {
        push(7608, (int) userId, 0, null);
    }

    // Protocol

    private synchronized void receive(int code, int p1, int p2, String p3) {
        received.add(new Command(code, p1, p2, p3));
        try {
            switch (code) {
                case 1072:
                    // Folders known and connected: the app may log in.
                    push(1073, 0, 0, null);
                    break;
                case 100:
                    if (loginError != 0) {
                        push(700, loginError, 0, loginErrorText);
                    } else if (account == null) {
                        push(102, 106, 0, integrityConfig());
                    } else {
                        push(102, 108, 0, loginJson());
                        pushSession();
                    }
                    break;
                case 101:
                    push(103, 0, 0, null);
                    break;
                case 5091: {
                    JSONObject json = new JSONObject(p3);
                    pendingPhone = "+" + json.getInt("prefix") + json.getString("phone");
                    sendSmsCode();
                    break;
                }
                case 50913:
                    if (pendingPhone != null) {
                        sendSmsCode();
                    }
                    break;
                case 50912:
                    if (pendingPhone == null) {
                        push(700, 8003, 0, null);
                    } else if (!String.valueOf(p1).equals(smsCode)) {
                        push(700, 8004, 0, null);
                    } else {
                        createAccount();
                        account.phone = pendingPhone;
                        pendingPhone = null;
                        smsCode = null;
                        push(102, 107, 0, loginJson());
                        pushSession();
                    }
                    break;
                case 201: {
                    JSONObject json = new JSONObject(p3);
                    account.nick = decode(json.getString("nick"));
                    account.lang = json.getInt("lang");
                    account.type = json.getInt("type");
                    account.email = decode(json.optString("email"));
                    account.promo = json.optInt("promo") == 1;
                    push(1071, 0, 0, accountJson());
                    push(604, (int) account.id, 0, new JSONObject().put("list",
                            new JSONArray().put(contactRow(account))).toString());
                    break;
                }
                case 5505: {
                    String icon = new JSONObject(p3).getString("icon");
                    account.icon = icon.isEmpty() ? null : Base64.getMimeDecoder().decode(icon);
                    break;
                }
                case 5010: {
                    JSONArray list = new JSONObject(p3).getJSONArray("list");
                    Set<Long> chosen = new LinkedHashSet<>();
                    for (int i = 0; i < list.length(); i++) {
                        chosen.add(list.getLong(i));
                    }
                    for (Group group : groups.values()) {
                        if (group.type == 8 && group.owner != account.id) {
                            if (chosen.contains(group.id)) {
                                group.members.add(account.id);
                            } else {
                                group.members.remove(account.id);
                            }
                        }
                    }
                    pushGroups();
                    pushContacts();
                    pushCurrentGroup();
                    break;
                }
                case 400:
                case 401: {
                    JSONArray list = new JSONObject(p3).getJSONArray("list");
                    for (int i = 0; i < list.length(); i++) {
                        String hash = list.getJSONArray(i).getString(0);
                        for (User user : users.values()) {
                            if (user != account && user.phone != null && hash.equals(String.valueOf(
                                    ContactsExporter.murmurHash3(user.phone, 0, user.phone.length(), 0)))) {
                                contacts.add(user.id);
                            }
                        }
                    }
                    pushContacts();
                    break;
                }
                case 600: {
                    JSONObject json = new JSONObject(p3);
                    if (account != null) {
                        account.lat = json.getDouble("lat");
                        account.lng = json.getDouble("lng");
                        pushPositions();
                    }
                    break;
                }
                case 300: {
                    // p2 1 asks for the emergency talk: granted over any talker when open (6077).
                    // Otherwise the floor is taken when free (607) and waited for when another holds
                    // it (609).
                    Long talker = floors.get(currentGroup);
                    if (silenced.contains(currentGroup)) {
                        push(700, 8010, 0, null);
                    } else if (p2 == 1 && emergency) {
                        if (talker != null && talker != account.id) {
                            push(6703, talker.intValue(), (int) currentGroup, null);
                        }
                        floors.put(currentGroup, account.id);
                        recording = true;
                        push(602, 6077, 0, "{\"state\":0}");
                    } else if (talker != null && talker != account.id) {
                        queued = true;
                        push(602, 609, 0, "{\"state\":0}");
                    } else {
                        floors.put(currentGroup, account.id);
                        push(602, 607, 0, "{\"state\":0}");
                    }
                    pushAudioDevice();
                    break;
                }
                case 301: {
                    // Leaves the floor or the wait; a talker still holding the floor is heard again.
                    queued = false;
                    boolean held = floors.remove(currentGroup, account.id);
                    push(602, 605, 0, null);
                    if (held) {
                        push(6782, 0, 0, null);
                    }
                    Long talker = floors.get(currentGroup);
                    if (talker != null) {
                        push(6702, talker.intValue(), (int) currentGroup, "{\"state\":0}");
                    }
                    if (recording) {
                        recording = false;
                        askEmergencyUpload();
                    }
                    break;
                }
                case 501:
                    if (p1 == 1 && wheels().length() > 1) {
                        // The wheel without a choice while several are open: the user picks one.
                        push(7605, 0, 0, new JSONObject().put("available_wheels", wheels()).toString());
                    } else if (groups.containsKey((long) p1)) {
                        currentGroup = p1;
                        push(510, p1, 0, null);
                        pushPositions();
                    }
                    break;
                case 502: {
                    // A new group owned by the account, with the members a private group adds.
                    // Names are unique (8000); an account owns one open group, and a second one
                    // is refused (8009, p2 1: it may replace the first) unless "delete" is 1.
                    JSONObject json = new JSONObject(p3);
                    String name = decode(json.getString("name"));
                    Group owned = ownedOpenGroup();
                    if (named(name) != null) {
                        push(700, 8000, 0, null);
                        break;
                    } else if (owned != null && json.optInt("delete") != 1) {
                        push(700, 8009, 1, null);
                        break;
                    } else if (owned != null) {
                        deleteGroup(owned);
                    }
                    Group group = new Group();
                    group.id = nextId++;
                    group.name = name;
                    group.owner = account.id;
                    group.type = json.getInt("type");
                    group.lang = account.lang;
                    addMembers(group, json.optJSONArray("addid"));
                    setOptions(group, json);
                    groups.put(group.id, group);
                    push(511, (int) group.id, 0, null);
                    pushGroups();
                    break;
                }
                // Groups: the owner edits and deletes, members leave and refresh, calls.
                case 503: {
                    Group group = groups.get(new JSONObject(p3).getLong("groupid"));
                    if (group != null && group.owner == account.id) {
                        deleteGroup(group);
                        pushGroups();
                    }
                    break;
                }
                case 504: {
                    JSONObject json = new JSONObject(p3);
                    Group group = groups.get(json.getLong("groupid"));
                    String name = decode(json.getString("name"));
                    if (named(name) != null) {
                        push(700, 8000, 0, null);
                    } else if (group != null && group.owner == account.id) {
                        group.name = name;
                        pushGroups();
                    }
                    break;
                }
                case 506: {
                    // The whole member list (the owner stays) and the sub-admins, each when sent.
                    JSONObject json = new JSONObject(p3);
                    Group group = groups.get(json.getLong("groupid"));
                    if (group == null || group.owner != account.id) {
                        break;
                    }
                    JSONArray add = json.optJSONArray("addid");
                    if (add != null) {
                        group.members.clear();
                        addMembers(group, add);
                    }
                    setOptions(group, json);
                    pushGroups();
                    pushContacts();
                    break;
                }
                case 5020: {
                    JSONObject json = new JSONObject(p3);
                    Group group = groups.get(json.getLong("groupid"));
                    if (group != null && group.owner == account.id) {
                        setOptions(group, json);
                        pushGroups();
                    }
                    break;
                }
                case 507: {
                    // A member leaves (or the owner removes one): the removed user gets 512.
                    JSONObject json = new JSONObject(p3);
                    Group group = groups.get(json.getLong("groupid"));
                    long removed = json.getLong("removeid");
                    if (group != null && removed != group.owner && (removed == account.id || group.owner == account.id)
                            && group.members.remove(removed)) {
                        if (removed == account.id) {
                            push(512, 0, 0, new JSONObject().put("groupid", group.id).put("userid", removed).toString());
                        }
                        pushGroups();
                    }
                    break;
                }
                case 5092: {
                    // The members' rows again.
                    Group group = groups.get(new JSONObject(p3).getLong("groupid"));
                    if (group != null) {
                        push(604, 0, 0, contactList(group.members));
                    }
                    break;
                }
                case 6802:
                    // Online numbers on (1): the groups and their counts now.
                    if (p1 == 1 && account != null) {
                        pushGroups();
                    }
                    break;
                case 70001: {
                    // The account leaves the call; with one member left the call ends.
                    Group call = groups.get((long) p1);
                    if (call != null && call.type == 7 && call.members.remove(account.id)) {
                        if (call.members.size() < 2) {
                            groups.remove(call.id);
                        }
                        pushGroups();
                        pushCurrentGroup();
                    }
                    break;
                }
                case 70002: {
                    // A member joins the call, five at most.
                    Group call = groups.get((long) p1);
                    if (call != null && call.type == 7 && call.members.size() < 5 && users.containsKey((long) p2)) {
                        call.members.add((long) p2);
                        pushGroups();
                        pushContacts();
                    }
                    break;
                }
                case 50009:
                    // The dual-watch state (p1) and its group (p2) are confirmed as set.
                    push(50011, p1 == 1 ? 1 : 0, p2, null);
                    break;
                case 20000:
                    // The filter distance is confirmed as set.
                    push(20002, p1, 0, null);
                    break;
                case 7700:
                    if (account != null) {
                        pushNearby();
                    }
                    break;
                // People and account
                case 50000:
                    // The contacts screen opens: the users and their states again.
                    pushContacts();
                    break;
                case 7602:
                case 70000:
                    // The account puts a user on its blacklist (7602) or takes one off (70000).
                    if (code == 7602) {
                        blacklist.add((long) p1);
                    } else {
                        blacklist.remove((long) p1);
                    }
                    push(7603, 0, 0, new JSONObject().put("list", new JSONArray(blacklist)).toString());
                    break;
                case 5021: {
                    // Action 1 bans for a while, 2 for ever, 3 lifts the ban: from a group the
                    // account owns (group_id, sent only with 3, or else its open group), or else
                    // from the server (60000).
                    JSONObject json = new JSONObject(p3);
                    Group group = json.has("group_id") ? groups.get(json.getLong("group_id")) : ownedOpenGroup();
                    long userId = json.getLong("user_id");
                    if (group != null && group.owner == account.id) {
                        if (json.getInt("action") == 3) {
                            group.banned.remove(userId);
                        } else {
                            group.banned.add(userId);
                        }
                        break;
                    }
                    if (json.getInt("action") == 3) {
                        banned.remove(userId);
                    } else {
                        banned.add(userId);
                    }
                    push(60000, 0, 0, new JSONArray(banned).toString());
                    break;
                }
                case 60002: {
                    JSONArray list = new JSONObject(p3).getJSONArray("list");
                    languages.clear();
                    for (int i = 0; i < list.length(); i++) {
                        languages.add(list.getLong(i));
                    }
                    push(60001, 0, 0, new JSONObject().put("list", new JSONArray(languages)).toString());
                    break;
                }
                case 10000:
                    deleteAccount();
                    push(10001, 0, 0, null);
                    break;
                case 20001: {
                    // The accessories the app reports: those whose serial the server knows are
                    // unlocked (20004), the ZenbeVel's only while connected.
                    JSONObject json = new JSONObject(p3);
                    JSONObject devices = new JSONObject();
                    unlock(devices, "dm", json.optString("serial"), json.optString("version"));
                    unlock(devices, "pd", json.optString("pd_serial"), json.optString("pd_version"));
                    unlock(devices, "dh", json.optString("dh_serial"), json.optString("dh_version"));
                    push(20004, 0, 0, devices.toString());
                    break;
                }
                case 801:
                    // The engine's folders: it keeps its recordings in the temporary one.
                    folder = new JSONObject(p3).optString("temporary");
                    break;
                case 5920:
                    // The session's first screen in front (0) is told where to report emergency records (7611 without path).
                    if (p1 == 0 && loggedIn && !reportAddressSent) {
                        reportAddressSent = true;
                        push(7611, 0, 0, new JSONObject().put("url", http.base()).toString());
                    }
                    break;
                case 7900: {
                    // A user's details; the server has none for a user it does not know.
                    User user = users.get((long) p1);
                    JSONObject json = new JSONObject().put("user_id", p1);
                    if (user != null) {
                        json.put("nick", user.nick).put("lang", user.lang)
                                .put("kn", friends.contains(user.id) ? 2 : asked.contains(user.id) ? 1 : 0)
                                .put("lockable", unlockable.contains(user.id) ? 0 : 1)
                                .put("icon_id", user.icon != null ? String.valueOf(user.id) : "")
                                .put("hw_bitmask", 0);
                    }
                    push(7901, 0, 0, json.toString());
                    break;
                }
                case 7600:
                    requestControl(new JSONObject(p3));
                    break;
                case 7655:
                    // Plays (1) or stops (0) an emergency recording: the state 7656, the position 7658.
                    playing = null;
                    for (EmergencyRecord record : records) {
                        if (p1 == 1 && record.name.equals(p3)) {
                            playing = record;
                        }
                    }
                    played = 0;
                    push(7656, playing != null ? 1 : 0, 0, null);
                    if (playing != null) {
                        push(7658, 0, playing.length, null);
                    }
                    break;
            }
        } catch (JSONException e) {
            push(700, 8003, 0, null);
        }
    }

    // Audio device and device integrity

    /** 6782: the engine opens the audio device when this device takes the floor of its current group. */
    private void pushAudioDevice() {
        if (Long.valueOf(account.id).equals(floors.get(currentGroup))) {
            push(6782, 1, 0, null);
        }
    }

    /** The integrity check a device to register runs: its nonce and the key its verdict is sealed with. */
    private String integrityConfig() throws JSONException {
        byte[] key = new byte[32];
        random.nextBytes(key);
        return new JSONObject().put("token", Long.toHexString(random.nextLong()))
                .put("integrity_key", Base64.getEncoder().encodeToString(key)).toString();
    }

    // Accessories

    /** Adds the device's serial and version under the prefix when the seed lists its serial. */
    private void unlock(JSONObject devices, String prefix, String serial, String version) throws JSONException {
        JSONArray known = seed.getJSONArray("accessories");
        for (int i = 0; i < known.length(); i++) {
            if (known.getString(i).equals(serial)) {
                devices.put(prefix + "_serial", serial).put(prefix + "_version", version);
            }
        }
    }

    private void push(int code, int p1, int p2, String p3) {
        engine.onUpdate(code, p1, p2, p3);
    }

    // People and account

    /** The server fails a request of this device with this error (700). For tests and runs. */
    public synchronized void fail(int error) {
        push(700, error, 0, null);
    }

    /** The group, when the session owns it. */
    Group ownedGroup(String token, long groupId) {
        Group group = groups.get(groupId);
        return account != null && token != null && token.equals(session) && group != null
                && group.owner == account.id ? group : null;
    }

    /** The account leaves every group and the server forgets it and what it chose. */
    private void deleteAccount() {
        for (Group group : groups.values()) {
            group.members.remove(account.id);
        }
        users.remove(account.id);
        account = null;
        session = null;
        loggedIn = false;
        contacts.clear();
        blacklist.clear();
        languages.clear();
    }

    private void createAccount() {
        if (account == null) {
            account = new User();
            account.id = nextId++;
            account.nick = "";
            account.online = true;
            users.put(account.id, account);
        }
        session = Long.toHexString(random.nextLong());
    }

    private void sendSmsCode() throws JSONException {
        smsCode = String.valueOf(100000 + random.nextInt(900000));
        push(102, 113, 0, new JSONObject().put("sms_retrieve_api", 0).put("retrytime", 60).toString());
    }

    private String loginJson() throws JSONException {
        JSONObject config = seed.getJSONObject("config");
        return new JSONObject()
                .put("userid", account.id)
                .put("session", session)
                .put("gps", config.getInt("gps"))
                .put("android_max_zoom", config.getInt("android_max_zoom"))
                .put("system_admins", config.getJSONArray("system_admins"))
                .put("system_mods", config.getJSONArray("system_mods"))
                .put("add_groups", config.getInt("add_groups"))
                .put("feature_mask", config.getInt("feature_mask"))
                .toString();
    }

    private String accountJson() throws JSONException {
        return new JSONObject().put("type", account.type).put("email", encode(account.email))
                .put("promo", account.promo ? 1 : 0).toString();
    }

    /** What a logged-in session gets at once: connection, HTTP base, account, groups, users. */
    private void pushSession() throws JSONException {
        loggedIn = true;
        reportAddressSent = false;
        push(104, 0, 0, null);
        push(50002, 0, 0, http.base());
        push(50003, 0, 0, http.base() + "/messages");
        push(1071, 0, 0, accountJson());
        pushGroups();
        pushContacts();
        pushCurrentGroup();
    }

    /** 510: the active group; the account's first group when it is not in the active one. */
    private void pushCurrentGroup() throws JSONException {
        if (!groups.containsKey(currentGroup) || !groups.get(currentGroup).members.contains(account.id)) {
            currentGroup = 0;
            for (Group group : groups.values()) {
                if (group.members.contains(account.id)) {
                    currentGroup = group.id;
                    break;
                }
            }
        }
        push(510, (int) currentGroup, 0, null);
        pushPositions();
    }

    private void pushGroups() throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray counts = new JSONArray();
        for (Group group : groups.values()) {
            if (!group.members.contains(account.id)) {
                continue;
            }
            JSONArray members = new JSONArray();
            for (long id : group.members) {
                members.put(new JSONArray().put(id));
            }
            list.put(new JSONObject()
                    .put("id", group.id)
                    .put("name", encode(group.name))
                    .put("admin", new JSONArray().put(group.owner))
                    .put("type", group.type)
                    .put("lang", group.lang)
                    .put("members", members)
                    .put("added", group.type == 8 && group.owner != account.id ? 1 : 0)
                    .put("zoom", group.zoom ? 1 : 0)
                    .put("mute", group.mute ? 1 : 0)
                    .put("hide_admin", group.hideAdmin ? 1 : 0)
                    .put("board", group.board)
                    .put("sub_admins", group.subAdmins)
                    .put("call_end", group.callEnd)
                    .put("ext_admins", new JSONArray(group.admins)));
            counts.put(new JSONObject().put("group", group.id).put("online", online(group)));
        }
        push(513, 0, 0, new JSONObject().put("groups", list).toString());
        push(6801, 0, 0, new JSONObject().put("list", counts).toString());
    }

    // Groups and calls

    /** The open group the account owns, or null. */
    private Group ownedOpenGroup() {
        for (Group group : groups.values()) {
            if ((group.type == 0 || group.type == 8) && group.owner == account.id) {
                return group;
            }
        }
        return null;
    }

    /** The group of this name, or null. */
    private Group named(String name) {
        for (Group group : groups.values()) {
            if (group.name.equalsIgnoreCase(name)) {
                return group;
            }
        }
        return null;
    }

    /** Deletes the group: the account, a member, gets 512. */
    private void deleteGroup(Group group) throws JSONException {
        groups.remove(group.id);
        if (group.members.contains(account.id)) {
            push(512, 0, 0, new JSONObject().put("groupid", group.id).put("userid", account.id).toString());
        }
    }

    /** The owner and the members a 502 or 506 adds (addid), when it adds any. */
    private void addMembers(Group group, JSONArray add) throws JSONException {
        group.members.add(group.owner);
        for (int i = 0; add != null && i < add.length(); i++) {
            group.members.add(add.getLong(i));
        }
    }

    /** The options and sub-admins a 502, 506 or 5020 carries. */
    private static void setOptions(Group group, JSONObject json) throws JSONException {
        group.zoom = json.optInt("zoom", group.zoom ? 1 : 0) == 1;
        group.mute = json.optInt("mute", group.mute ? 1 : 0) == 1;
        group.hideAdmin = json.optInt("hide_admin", group.hideAdmin ? 1 : 0) == 1;
        group.board = json.optInt("board", group.board);
        JSONObject subAdmins = json.optJSONObject("sub_admins");
        if (subAdmins != null) {
            group.subAdmins = subAdmins;
        }
    }

    /**
     * The user calls this device's account: the server opens a call (a group of type 7 owned by the
     * caller, both in it, ending in five minutes), makes it the active group of both and pushes 510
     * with the call state (1; 2 for an admin's call). For tests and runs.
     */
    public synchronized long call(long userId, boolean admin) throws JSONException {
        Group call = newCall(userId);
        users.get(userId).group = call.id;
        currentGroup = call.id;
        pushGroups();
        pushContacts();
        push(510, (int) call.id, admin ? 2 : 1, null);
        return call.id;
    }

    /** A call (type 7) of the user with the account, ending in five minutes. */
    private Group newCall(long userId) {
        User caller = users.get(userId);
        Group call = new Group();
        call.id = nextId++;
        call.name = caller.nick;
        call.owner = userId;
        call.type = 7;
        call.lang = caller.lang;
        call.callEnd = System.currentTimeMillis() / 1000 + 300;
        call.members.add(userId);
        call.members.add(account.id);
        groups.put(call.id, call);
        return call;
    }

    /**
     * A ZenbeVel dual-mike with this serial, allowed to create groups, is linked to the account: the
     * server pushes the account's devices (20004). For tests and runs.
     */
    public synchronized void linkDevice(String serial) throws JSONException {
        push(20004, 0, 0, new JSONObject().put("dm_serial", serial).put("dm_create_groups", 1).toString());
    }

    // Positions and wheels

    /** Another user moves: the members of the active group see it (6061). For tests and runs. */
    public synchronized void move(long userId, double lat, double lng) {
        User user = users.get(userId);
        user.lat = lat;
        user.lng = lng;
        Group group = groups.get(currentGroup);
        if (account != null && group != null && group.members.contains(userId)) {
            try {
                pushPositions();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** 6061: the active group's members, [id, -, shown, group, lat, lng, marker state]. */
    private void pushPositions() throws JSONException {
        Group group = groups.get(currentGroup);
        if (group == null) {
            return;
        }
        JSONArray list = new JSONArray();
        for (long id : group.members) {
            User user = users.get(id);
            list.put(new JSONArray().put(id).put(0).put(user.online ? 1 : 0).put(group.id)
                    .put(user.lat).put(user.lng).put(0));
        }
        push(6061, 0, 0, new JSONObject().put("list", list).toString());
    }

    // Map: nearby users, emergency records, the groups' zoom flag and the moderators

    /** How far from the account a user counts as nearby (7701), in metres. */
    private static final double NEARBY = 200000;
    private int recorded;

    /**
     * The user records an emergency call at the position, open for valid ms and playing for length
     * ms: the server pushes the open records with the one nearest to the account (7652). Returns the
     * record's name. For tests and runs.
     */
    public synchronized String recordEmergency(long userId, double lat, double lng, long valid, int length) throws JSONException {
        EmergencyRecord record = new EmergencyRecord();
        record.user = users.get(userId);
        record.name = "rec-" + (++recorded);
        record.lat = lat;
        record.lng = lng;
        record.expires = System.currentTimeMillis() + valid;
        record.length = length;
        records.add(record);
        if (account != null) {
            pushRecords();
        }
        return record.name;
    }

    /** The group's owner turns its map zoom on or off (5020): the server pushes the groups again (513). For tests and runs. */
    public synchronized void mapZoom(long groupId, boolean on) throws JSONException {
        groups.get(groupId).zoom = on;
        pushGroups();
    }

    /** The system admins make the user a moderator (system_mods), as the next login reports. For tests and runs. */
    public synchronized void appointModerator(long userId) throws JSONException {
        seed.getJSONObject("config").getJSONArray("system_mods").put(userId);
    }

    /** 7701: the online users within NEARBY of the account, as [id, lat, lng]. */
    private void pushNearby() throws JSONException {
        JSONArray list = new JSONArray();
        for (User user : users.values()) {
            if (user != account && user.online && distance(account.lat, account.lng, user.lat, user.lng) <= NEARBY) {
                list.put(new JSONArray().put(user.id).put(user.lat).put(user.lng));
            }
        }
        push(7701, 0, 0, new JSONObject().put("positions", list).toString());
    }

    /** 7652: the records not yet ended, [name,country,lat,lng,end (s),user,nick], and the name of the one nearest to the account. */
    private void pushRecords() throws JSONException {
        long now = System.currentTimeMillis();
        records.removeIf(record -> record.expires <= now);
        JSONArray list = new JSONArray();
        String nearest = "";
        double shortest = Double.MAX_VALUE;
        for (EmergencyRecord record : records) {
            list.put(new JSONArray().put(record.name).put(record.user.lang).put(record.lat).put(record.lng)
                    .put(record.expires / 1000.0).put(record.user.id).put(encode(record.user.nick)));
            double d = distance(account.lat, account.lng, record.lat, record.lng);
            if (d < shortest) {
                shortest = d;
                nearest = record.name;
            }
        }
        push(7652, 0, 0, new JSONObject().put("recs", list).put("nearest", nearest).toString());
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** The account's wheels (type 1) and calls (type 6) but the wheel 1 itself, as [[id, name]]. */
    private JSONArray wheels() {
        JSONArray list = new JSONArray();
        for (Group group : groups.values()) {
            if ((group.type == 1 || group.type == 6) && group.id != 1 && group.members.contains(account.id)) {
                list.put(new JSONArray().put(group.id).put(group.name));
            }
        }
        return list;
    }

    /** How many of the group's members are online. */
    int online(Group group) {
        int count = 0;
        for (long id : group.members) {
            if (users.get(id).online) {
                count++;
            }
        }
        return count;
    }

    /** The users this account sees: itself, its contacts, its friends and the members of its groups. */
    private void pushContacts() throws JSONException {
        Set<Long> ids = new LinkedHashSet<>();
        ids.add(account.id);
        ids.addAll(contacts);
        ids.addAll(friends);
        for (Group group : groups.values()) {
            if (group.members.contains(account.id)) {
                ids.addAll(group.members);
            }
        }
        push(402, 0, 0, contactList(ids));
    }

    /** One user's row, as the account's users see it now (604). */
    private void pushContact(long userId) throws JSONException {
        push(604, (int) userId, 0, contactList(Collections.singleton(userId)));
    }

    /** The users' rows, as 402 and 604 send them: {list}. */
    private String contactList(Collection<Long> ids) throws JSONException {
        JSONArray list = new JSONArray();
        for (long id : ids) {
            list.put(contactRow(users.get(id)));
        }
        return new JSONObject().put("list", list).toString();
    }

    // [id, name, nick, online, icon, active group, rank (2: a friend, 1: a phone contact), country (the app's Contact status), permissions, -, badge, verified]
    private JSONArray contactRow(User user) {
        return new JSONArray().put(user.id).put(encode(user.nick)).put(encode(user.nick)).put(user.online ? 1 : 0)
                .put(user.icon != null ? String.valueOf(user.id) : "").put(user == account ? currentGroup : user.group)
                .put(friends.contains(user.id) ? 2 : contacts.contains(user.id) ? 1 : 0).put(user.lang).put(user.permissions).put(0).put(0)
                .put(contacts.contains(user.id) ? 1 : 0);
    }

    // Requests, user options, server messages and emergencies

    /** An emergency recording of a user: where, until when (ms), and how long it plays (ms). */
    static final class EmergencyRecord {
        String name;
        User user;
        double lat;
        double lng;
        long expires;
        int length;
    }

    /** 7600: the account asks (request), answers (accept, deny) or ends (remove) a friendship or a lock. */
    private void requestControl(JSONObject json) throws JSONException {
        boolean friend = json.has("friendcontrol");
        JSONObject control = friend ? json.getJSONObject("friendcontrol") : json.getJSONObject("lockcontrol");
        long id = control.getLong("recipient");
        String op = control.getString("op");
        Set<Long> pending = friend ? asked : lockAsked;
        if (op.equals("request")) {
            if (friend && friends.contains(id)) {
                pushRequest(true, "alreadyadded", id);
            } else if (!friend && unlockable.contains(id)) {
                pushRequest(false, "notpermitted", id);
            } else {
                pending.add(id);
            }
        } else if (op.equals("accept") && pending.remove(id)) {
            grant(friend, id);
        } else if (op.equals("deny")) {
            pending.remove(id);
        } else if (op.equals("remove")) {
            if (friend) {
                friends.remove(id);
                pushContact(id);
            } else {
                lock(0);
            }
        }
    }

    /** An accepted request: a friend, whose row the account gets (604), or the console locked to the user (7608). */
    private void grant(boolean friend, long userId) throws JSONException {
        if (friend) {
            friends.add(userId);
            pushContact(userId);
        } else {
            lock(userId);
        }
    }

    /** 7601 from a user; without the sender when the server does not know the user. */
    private void pushRequest(boolean friend, String op, long userId) {
        try {
            User user = users.get(userId);
            JSONObject control = new JSONObject().put("op", op);
            if (user != null) {
                control.put("sender", userId).put("sender_nick", encode(user.nick))
                        .put("sender_icon_id", user.icon != null ? String.valueOf(userId) : "");
            }
            push(7601, 0, 0, new JSONObject().put(friend ? "friendcontrol" : "lockcontrol", control).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user asks this account for its friendship (7601 friendcontrol request). For tests and runs. */
    public synchronized void askFriendship(long userId) {
        asked.add(userId);
        pushRequest(true, "request", userId);
    }

    /** The user asks to take control of this account's console (7601 lockcontrol request). For tests and runs. */
    public synchronized void askLock(long userId) {
        lockAsked.add(userId);
        pushRequest(false, "request", userId);
    }

    /**
     * The user answers the account's friendship (or lock) request: a friend, or the console locked
     * to that user (7608), when accepted. For tests and runs.
     */
    public synchronized void answer(long userId, boolean friendship, boolean accept) throws JSONException {
        if ((friendship ? asked : lockAsked).remove(userId)) {
            if (accept) {
                grant(friendship, userId);
            }
            pushRequest(friendship, accept ? "accept" : "deny", userId);
        }
    }

    /** The user refuses (or allows again) locks to his console. For tests and runs. */
    public synchronized void setLockable(long userId, boolean lockable) {
        if (lockable) {
            unlockable.remove(userId);
        } else {
            unlockable.add(userId);
        }
    }

    /** The user sets (or, with null, drops) his avatar; the account's users see it (604). For tests and runs. */
    public synchronized void setIcon(long userId, byte[] icon) throws JSONException {
        User user = users.get(userId);
        user.icon = icon;
        pushContact(userId);
    }

    /** The user calls this account: a call of the two, then the request (70003 call, user). For tests and runs. */
    public synchronized long callRequest(long userId) throws JSONException {
        Group call = newCall(userId);
        pushGroups();
        push(70003, (int) call.id, (int) userId, null);
        return call.id;
    }

    /** The group's owner makes the user one of its administrators; the server pushes the groups again. For tests and runs. */
    public synchronized void makeAdmin(long groupId, long userId) throws JSONException {
        groups.get(groupId).admins.add(userId);
        pushGroups();
    }

    /** The group's owner lets no member talk in it: the account's talk requests get 700 8010. For tests and runs. */
    public synchronized void silence(long groupId) {
        silenced.add(groupId);
    }

    /** The user goes online or offline: the active group's online count reaches the app (6803 group, count). For tests and runs. */
    public synchronized void setOnline(long userId, boolean online) {
        users.get(userId).online = online;
        Group group = groups.get(currentGroup);
        if (group != null && group.members.contains(userId)) {
            push(6803, (int) currentGroup, online(group), null);
        }
    }

    /** The account logs in on another device: this one is told (1604) and no longer known. For tests and runs. */
    public synchronized void loginElsewhere() {
        account = null;
        loggedIn = false;
        push(1604, 0, 0, null);
    }

    /**
     * The server posts a message, with an icon when given; connected clients are told to check
     * their messages (50004). For tests and runs.
     */
    public synchronized void postMessage(String title, String text, byte[] icon) throws JSONException {
        String id = "m" + (messages.size() + 1);
        JSONObject message = new JSONObject().put("_id", id).put("type", 1).put("title", title).put("text", text);
        if (icon != null) {
            images.put(id, icon);
            message.put("icon_id", id);
        }
        messages.add(message);
        if (loggedIn) {
            push(50004, 0, 0, null);
        }
    }

    /** The messages /messages serves, all on a session's first fetch and then those not yet served: [{_id,type,title,text,icon_id?}]. */
    String messages(boolean all) {
        List<JSONObject> list = messages.subList(all ? 0 : served, messages.size());
        served = messages.size();
        return new JSONArray(list).toString();
    }

    /** An image by name: a message's icon, or a user's avatar by the user's id. */
    byte[] image(String name) {
        if (images.containsKey(name)) {
            return images.get(name);
        }
        try {
            User user = users.get(Long.parseLong(name));
            return user != null ? user.icon : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The engine plays ms more of the recording: its position (7658 percent, ms left), and the end (7656 0). For tests and runs. */
    public synchronized void play(int ms) {
        if (playing != null) {
            played = Math.min(played + ms, playing.length);
            push(7658, played * 100 / playing.length, playing.length - played, null);
            if (played == playing.length) {
                playing = null;
                push(7656, 0, 0, null);
            }
        }
    }

    /** An emergency talk ended: the engine saved it, and the server asks for it (7611 {url,path}). */
    private void askEmergencyUpload() throws JSONException {
        File file = new File(folder, "emergency.amr");
        try {
            Files.write(file.toPath(), "#!AMR\n".getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        push(7611, 0, 0, new JSONObject().put("url", http.base()).put("path", file.getPath()).toString());
    }

    /** POST /upload: an emergency recording. */
    void upload(byte[] data) {
        uploads.add(data);
    }

    /** POST /report id=name: false for a record the server does not have. */
    boolean report(String name) {
        for (EmergencyRecord record : records) {
            if (record.name.equals(name)) {
                reports.add(name);
                return true;
            }
        }
        return false;
    }

    /** The emergency recordings the app uploaded, in order. */
    public synchronized List<byte[]> uploads() {
        return new ArrayList<>(uploads);
    }

    /** The names of the emergency records the app reported, in order. */
    public synchronized List<String> reports() {
        return new ArrayList<>(reports);
    }

    static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
