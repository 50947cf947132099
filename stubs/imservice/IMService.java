/*
 * Stand-in for the IM cloud's server (a server that can't be had), used by the IM SDK stand-in in
 * com.yuntongxun.ecsdk and driven by a run through peer users. In process: it keeps accounts and
 * who is logged in, routes messages by account and by group, keeps every message by id (read and
 * revoke reach the sender or the receivers as notices), stores the files of image, voice and file
 * messages (remote URLs end with the file's extension) and queues messages for accounts that are
 * logged out until they log in. It keeps groups, their members, roles, join requests, invitations
 * and speak bans, and sends the group notice each group operation causes.
 *
 * Error codes: 200 ok; 170001 not logged in; 170005 unknown account; 520015 wrong account or
 * password; 171404 message or file not found; 171139 not allowed on that message; 580010 member
 * banned from speaking; 590010 no such group; 590011 private group; 590012 no permission;
 * 590016 not a member; 590017 already a member; 590019 no such request or invitation.
 */
package imservice;

import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.ECMessageBody;
import com.yuntongxun.ecsdk.im.ECFileMessageBody;
import com.yuntongxun.ecsdk.im.ECGroup;
import com.yuntongxun.ecsdk.im.ECGroupMatch;
import com.yuntongxun.ecsdk.im.ECGroupMember;
import com.yuntongxun.ecsdk.im.ECImageMessageBody;
import com.yuntongxun.ecsdk.im.ECMessageNotify;
import com.yuntongxun.ecsdk.im.ECMessageReadNotify;
import com.yuntongxun.ecsdk.im.ECMessageRevokeNotify;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;
import com.yuntongxun.ecsdk.im.ECVoiceMessageBody;
import com.yuntongxun.ecsdk.im.group.ECDismissGroupMsg;
import com.yuntongxun.ecsdk.im.group.ECGroupNoticeMessage;
import com.yuntongxun.ecsdk.im.group.ECInviterMsg;
import com.yuntongxun.ecsdk.im.group.ECJoinGroupMsg;
import com.yuntongxun.ecsdk.im.group.ECModifyGroupMsg;
import com.yuntongxun.ecsdk.im.group.ECProposerMsg;
import com.yuntongxun.ecsdk.im.group.ECQuitGroupMsg;
import com.yuntongxun.ecsdk.im.group.ECRemoveMemberMsg;
import com.yuntongxun.ecsdk.im.group.ECReplyInviteGroupMsg;
import com.yuntongxun.ecsdk.im.group.ECReplyJoinGroupMsg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class IMService {
    public static final int OK = 200;
    public static final int NOT_LOGGED_IN = 170001;
    public static final int UNKNOWN_ACCOUNT = 170005;
    public static final int LOGIN_FAILED = 520015;
    public static final int NOT_FOUND = 171404;
    public static final int NOT_ALLOWED = 171139;
    public static final int BANNED = 580010;
    public static final int NO_GROUP = 590010;
    public static final int PRIVATE_GROUP = 590011;
    public static final int NO_PERMISSION = 590012;
    public static final int NOT_MEMBER = 590016;
    public static final int ALREADY_MEMBER = 590017;
    public static final int NO_REQUEST = 590019;

    private static final String FILE_URL = "https://im.invalid/files/";
    private static final IMService INSTANCE = new IMService();

    /** Who gets what the service delivers to a logged-in account: the SDK's device or a peer. */
    public interface Client {
        void onMessage(ECMessage msg);

        void onNotify(ECMessageNotify notify);

        void onGroupNotice(ECGroupNoticeMessage notice);
    }

    /** A result code and, on success, a value. */
    public static final class Result<T> {
        public final int code;
        public final T value;

        Result(int code, T value) {
            this.code = code;
            this.value = value;
        }
    }

    private static final class Account {
        final String password;
        String nickName;
        Client client;
        final List<ECMessage> offline = new ArrayList<>();

        Account(String password, String nickName) {
            this.password = password;
            this.nickName = nickName;
        }
    }

    private static final class Stored {
        final String sender;
        final String groupId;
        final List<String> receivers;

        Stored(String sender, String groupId, List<String> receivers) {
            this.sender = sender;
            this.groupId = groupId;
            this.receivers = receivers;
        }
    }

    private static final class Group {
        final ECGroup info;
        final Map<String, ECGroupMember> members = new LinkedHashMap<>();
        final Set<String> joinRequests = new LinkedHashSet<>();
        final Map<String, String> invites = new HashMap<>();

        Group(ECGroup info) {
            this.info = info;
        }

        boolean isManager(String account) {
            ECGroupMember m = members.get(account);
            return m != null && m.getMemberRole() <= 2;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Stored> messages = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private int seq;

    public static IMService get() {
        return INSTANCE;
    }

    /** Forgets every account, message, file and group. */
    public synchronized void reset() {
        accounts.clear();
        messages.clear();
        files.clear();
        groups.clear();
    }

    public synchronized void addAccount(String account, String password, String nickName) {
        accounts.put(account, new Account(password, nickName));
    }

    private String now() {
        return String.valueOf(System.currentTimeMillis());
    }

    private String nick(String account) {
        Account a = accounts.get(account);
        return a == null || a.nickName == null ? account : a.nickName;
    }

    // ---- accounts ----

    public synchronized int login(String account, String password, boolean checkPassword, Client client) {
        Account a = accounts.get(account);
        if (a == null || (checkPassword && !a.password.equals(password))) {
            return LOGIN_FAILED;
        }
        a.client = client;
        return OK;
    }

    public synchronized void logout(String account) {
        Account a = accounts.get(account);
        if (a != null) {
            a.client = null;
        }
    }

    public synchronized boolean isLoggedIn(String account) {
        Account a = accounts.get(account);
        return a != null && a.client != null;
    }

    public synchronized void setNickName(String account, String nickName) {
        Account a = accounts.get(account);
        if (a != null) {
            a.nickName = nickName;
        }
    }

    public synchronized int offlineCount(String account) {
        Account a = accounts.get(account);
        return a == null ? 0 : a.offline.size();
    }

    /** The messages queued while the account was logged out, oldest first; the queue empties. */
    public synchronized List<ECMessage> takeOffline(String account) {
        Account a = accounts.get(account);
        if (a == null) {
            return Collections.emptyList();
        }
        List<ECMessage> queued = new ArrayList<>(a.offline);
        a.offline.clear();
        return queued;
    }

    // ---- messages ----

    /** Sends as the given account: sets the message's id, sender and status, uploads its file. */
    public synchronized int send(String from, ECMessage msg) {
        if (from == null || !isLoggedIn(from)) {
            msg.setMsgStatus(ECMessage.MessageStatus.FAILED);
            return NOT_LOGGED_IN;
        }
        String to = msg.getTo();
        List<String> receivers = new ArrayList<>();
        String groupId = null;
        if (to != null && to.toLowerCase().startsWith("g")) {
            Group g = groups.get(to);
            int check = g == null ? NO_GROUP : !g.members.containsKey(from) ? NOT_MEMBER
                    : g.members.get(from).isBanned() ? BANNED : OK;
            if (check != OK) {
                msg.setMsgStatus(ECMessage.MessageStatus.FAILED);
                return check;
            }
            groupId = to;
            receivers.addAll(g.members.keySet());
            receivers.remove(from);
        } else if (to != null && accounts.containsKey(to)) {
            receivers.add(to);
        } else {
            msg.setMsgStatus(ECMessage.MessageStatus.FAILED);
            return UNKNOWN_ACCOUNT;
        }
        msg.setMsgId("msg" + (++seq));
        if (msg.getBody() instanceof ECFileMessageBody) {
            ECFileMessageBody body = (ECFileMessageBody) msg.getBody();
            try {
                byte[] bytes = Files.readAllBytes(new File(body.getLocalUrl()).toPath());
                // The upload only keeps the bytes in the in-memory files map under a made-up URL
                // that no server answers; file and download read them back from that map instead
                // of fetching the URL as a real file service would.
                body.setRemoteUrl(FILE_URL + msg.getMsgId() + extension(body));
                body.setLength(bytes.length);
                files.put(body.getRemoteUrl(), bytes);
            } catch (IOException | RuntimeException e) {
                msg.setMsgStatus(ECMessage.MessageStatus.FAILED);
                return NOT_FOUND;
            }
        }
        msg.setFrom(from);
        if (msg.getSessionId() == null) {
            msg.setSessionId(to);
        }
        msg.setMsgStatus(ECMessage.MessageStatus.SUCCESS);
        messages.put(msg.getMsgId(), new Stored(from, groupId, receivers));
        for (String receiver : receivers) {
            // Each receiver gets its own message and a new text or file body, as separate devices
            // would over the network; any other body type is handed on as the sender's own object
            // and so stays shared.
            ECMessage copy = copyFor(msg, groupId != null ? groupId : from);
            Account a = accounts.get(receiver);
            // Delivery calls the receiver's Client on the sending thread while this service's lock
            // is held, so it finishes before send returns, unlike the real cloud, which pushes
            // messages to devices over the network.
            if (a.client != null) {
                a.client.onMessage(copy);
            } else {
                a.offline.add(copy);
            }
        }
        return OK;
    }

    private static String extension(ECFileMessageBody body) {
        String name = body.getFileName() != null && body.getFileName().contains(".") ? body.getFileName()
                : body.getLocalUrl() == null ? "" : new File(body.getLocalUrl()).getName();
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            return name.substring(dot);
        }
        String ext = body.getFileExt();
        return ext == null || ext.isEmpty() ? "" : ext.startsWith(".") ? ext : "." + ext;
    }

    private ECMessage copyFor(ECMessage msg, String sessionId) {
        ECMessage copy = ECMessage.createECMessage(msg.getType());
        copy.setMsgId(msg.getMsgId());
        copy.setFrom(msg.getForm());
        copy.setTo(msg.getTo());
        copy.setSessionId(sessionId);
        copy.setNickName(msg.getNickName() == null || msg.getNickName().isEmpty() ? nick(msg.getForm()) : msg.getNickName());
        copy.setDirection(ECMessage.Direction.RECEIVE);
        copy.setMsgStatus(ECMessage.MessageStatus.RECEIVE);
        copy.setMsgTime(msg.getMsgTime());
        copy.setUserData(msg.getUserData());
        copy.setBody(copyBody(msg.getBody()));
        return copy;
    }

    private static ECMessageBody copyBody(ECMessageBody body) {
        if (body instanceof ECTextMessageBody) {
            ECTextMessageBody text = new ECTextMessageBody(((ECTextMessageBody) body).getMessage());
            text.setAtMembers(((ECTextMessageBody) body).getAtMembers());
            return text;
        }
        if (!(body instanceof ECFileMessageBody)) {
            return body;
        }
        ECFileMessageBody from = (ECFileMessageBody) body;
        ECFileMessageBody to;
        if (body instanceof ECVoiceMessageBody) {
            ECVoiceMessageBody voice = new ECVoiceMessageBody();
            voice.setDuration(((ECVoiceMessageBody) body).getDuration());
            to = voice;
        } else if (body instanceof ECImageMessageBody) {
            ECImageMessageBody image = new ECImageMessageBody();
            image.setWidth(((ECImageMessageBody) body).getWidth());
            image.setHeight(((ECImageMessageBody) body).getHeight());
            to = image;
        } else {
            to = new ECFileMessageBody();
        }
        to.setFileName(from.getFileName());
        to.setFileExt(from.getFileExt());
        to.setRemoteUrl(from.getRemoteUrl());
        to.setLength(from.getLength());
        return to;
    }

    /** The file behind a remote URL, or null. */
    public synchronized byte[] file(String remoteUrl) {
        return files.get(remoteUrl);
    }

    /** Downloads the message's file to its body's local URL. */
    public int download(ECMessage msg) {
        ECFileMessageBody body = (ECFileMessageBody) msg.getBody();
        byte[] bytes = file(body.getRemoteUrl());
        if (bytes == null || body.getLocalUrl() == null) {
            return NOT_FOUND;
        }
        try {
            File local = new File(body.getLocalUrl());
            local.getParentFile().mkdirs();
            Files.write(local.toPath(), bytes);
            return OK;
        } catch (IOException e) {
            return NOT_FOUND;
        }
    }

    /** The reader read a message it received: its sender gets a read notice. */
    public synchronized int read(String reader, String msgId) {
        Stored s = messages.get(msgId);
        if (s == null || !s.receivers.contains(reader)) {
            return NOT_FOUND;
        }
        notify(s.sender, new ECMessageReadNotify(s.groupId != null ? s.groupId : reader, msgId, now()));
        return OK;
    }

    /** The sender revokes a message: its receivers get a revoke notice, the queued copies go. */
    public synchronized int revoke(String revoker, String msgId) {
        Stored s = messages.get(msgId);
        if (s == null) {
            return NOT_FOUND;
        }
        if (!s.sender.equals(revoker)) {
            return NOT_ALLOWED;
        }
        messages.remove(msgId);
        for (String receiver : s.receivers) {
            accounts.get(receiver).offline.removeIf(m -> msgId.equals(m.getMsgId()));
            notify(receiver, new ECMessageRevokeNotify(revoker, s.groupId != null ? s.groupId : revoker, msgId, now()));
        }
        return OK;
    }

    private void notify(String account, ECMessageNotify notify) {
        Account a = accounts.get(account);
        if (a != null && a.client != null) {
            a.client.onNotify(notify);
        }
    }

    // ---- groups ----

    private void notice(String account, ECGroupNoticeMessage notice, Group g) {
        notice.about(g.info.getGroupId(), g.info.getName(), g.info.isDiscuss(), g.info.getGroupId(),
                "notice" + (++seq), now());
        Account a = accounts.get(account);
        if (a != null && a.client != null) {
            a.client.onGroupNotice(notice);
        }
    }

    private ECGroup snapshot(Group g) {
        g.info.setCount(g.members.size());
        return new ECGroup(g.info);
    }

    private ECGroupMember addMember(Group g, String account, int role) {
        ECGroupMember m = new ECGroupMember();
        m.setBelong(g.info.getGroupId());
        m.setVoipAccount(account);
        m.setDisplayName(nick(account));
        m.setMemberRole(role);
        g.members.put(account, m);
        return m;
    }

    public synchronized Result<ECGroup> createGroup(String owner, ECGroup group) {
        ECGroup info = new ECGroup(group);
        info.setGroupId("g" + (8000 + (++seq)));
        info.setOwner(owner);
        info.setDateCreated(now());
        Group g = new Group(info);
        addMember(g, owner, 1);
        groups.put(info.getGroupId(), g);
        return new Result<>(OK, snapshot(g));
    }

    /** The account's groups: all, only groups (false) or only discussions (true). */
    public synchronized List<ECGroup> ownGroups(String account, Boolean discussions) {
        List<ECGroup> list = new ArrayList<>();
        for (Group g : groups.values()) {
            if (g.members.containsKey(account) && (discussions == null || g.info.isDiscuss() == discussions)) {
                list.add(snapshot(g));
            }
        }
        return list;
    }

    public synchronized List<ECGroup> search(ECGroupMatch match) {
        List<ECGroup> list = new ArrayList<>();
        String key = match.getKeywords() == null ? "" : match.getKeywords();
        for (Group g : groups.values()) {
            boolean hit = match.getSearchType() == ECGroupMatch.SearchType.GROUPID ? g.info.getGroupId().equals(key)
                    : g.info.getName() != null && g.info.getName().contains(key);
            if (hit && !g.info.isDiscuss()) {
                list.add(snapshot(g));
            }
        }
        return list;
    }

    public synchronized Result<ECGroup> detail(String groupId) {
        Group g = groups.get(groupId);
        return g == null ? new Result<>(NO_GROUP, null) : new Result<>(OK, snapshot(g));
    }

    public synchronized Result<List<ECGroupMember>> members(String groupId) {
        Group g = groups.get(groupId);
        if (g == null) {
            return new Result<>(NO_GROUP, null);
        }
        List<ECGroupMember> list = new ArrayList<>();
        for (ECGroupMember m : g.members.values()) {
            list.add(new ECGroupMember(m));
        }
        return new Result<>(OK, list);
    }

    /** AUTO_JOIN (or no permission set) joins at once; NEED_AUTH asks the owner and admins. */
    public synchronized int join(String account, String groupId, String declare) {
        Group g = groups.get(groupId);
        if (g == null) {
            return NO_GROUP;
        }
        if (g.members.containsKey(account)) {
            return ALREADY_MEMBER;
        }
        ECGroup.Permission permission = g.info.getPermission();
        if (permission == ECGroup.Permission.PRIVATE) {
            return PRIVATE_GROUP;
        }
        if (permission == ECGroup.Permission.NEED_AUTH) {
            g.joinRequests.add(account);
            for (ECGroupMember m : g.members.values()) {
                if (m.getMemberRole() <= 2) {
                    notice(m.getVoipAccount(), new ECProposerMsg(account, nick(account), declare), g);
                }
            }
            return OK;
        }
        addMember(g, account, 3);
        for (String member : new ArrayList<>(g.members.keySet())) {
            if (!member.equals(account)) {
                notice(member, new ECJoinGroupMsg(account, nick(account), declare), g);
            }
        }
        return OK;
    }

    public synchronized int ackJoin(String manager, String groupId, String proposer, boolean agree) {
        Group g = groups.get(groupId);
        if (g == null) {
            return NO_GROUP;
        }
        if (!g.isManager(manager)) {
            return NO_PERMISSION;
        }
        if (!g.joinRequests.remove(proposer)) {
            return NO_REQUEST;
        }
        if (agree) {
            addMember(g, proposer, 3);
        }
        notice(proposer, new ECReplyJoinGroupMsg(manager, proposer, nick(proposer), agree ? 2 : 1), g);
        return OK;
    }

    /** Pulled in at once, or asked to confirm (the invitation's confirm is 2). */
    public synchronized int invite(String inviter, String groupId, String declare, String[] invitees, boolean confirm) {
        Group g = groups.get(groupId);
        if (g == null) {
            return NO_GROUP;
        }
        if (!g.members.containsKey(inviter)) {
            return NOT_MEMBER;
        }
        if (invitees == null) {
            return UNKNOWN_ACCOUNT;
        }
        for (String invitee : invitees) {
            if (!accounts.containsKey(invitee)) {
                return UNKNOWN_ACCOUNT;
            }
        }
        for (String invitee : invitees) {
            if (confirm) {
                g.invites.put(invitee, inviter);
            } else {
                addMember(g, invitee, 3);
            }
            notice(invitee, new ECInviterMsg(inviter, invitee, nick(inviter), declare, confirm ? 2 : 1), g);
        }
        return OK;
    }

    public synchronized int ackInvite(String invitee, String groupId, String inviter, boolean agree) {
        Group g = groups.get(groupId);
        if (g == null) {
            return NO_GROUP;
        }
        if (g.invites.get(invitee) == null || !g.invites.get(invitee).equals(inviter)) {
            return NO_REQUEST;
        }
        g.invites.remove(invitee);
        if (agree) {
            addMember(g, invitee, 3);
        }
        notice(inviter, new ECReplyInviteGroupMsg(inviter, invitee, nick(invitee), agree ? 2 : 1), g);
        return OK;
    }

    /** OK when the group exists, the manager manages it and the member is in it; else the refusal. */
    private static int checkManaged(Group g, String manager, String member) {
        return g == null ? NO_GROUP : !g.isManager(manager) ? NO_PERMISSION
                : !g.members.containsKey(member) ? NOT_MEMBER : OK;
    }

    public synchronized int removeMember(String manager, String groupId, String member) {
        Group g = groups.get(groupId);
        int check = checkManaged(g, manager, member);
        if (check != OK) {
            return check;
        }
        List<String> told = new ArrayList<>(g.members.keySet());
        g.members.remove(member);
        for (String account : told) {
            if (!account.equals(manager)) {
                notice(account, new ECRemoveMemberMsg(member, nick(member)), g);
            }
        }
        return OK;
    }

    public synchronized int setBanned(String manager, String groupId, String member, boolean banned) {
        Group g = groups.get(groupId);
        int check = checkManaged(g, manager, member);
        if (check != OK) {
            return check;
        }
        g.members.get(member).setBanned(banned);
        return OK;
    }

    /** Takes the name, declaration, permission and scope that the given group carries (NONE: unchanged). */
    public synchronized Result<ECGroup> modify(String manager, ECGroup changes) {
        Group g = changes.getGroupId() == null ? null : groups.get(changes.getGroupId());
        if (g == null) {
            return new Result<>(NO_GROUP, null);
        }
        if (!g.isManager(manager)) {
            return new Result<>(NO_PERMISSION, null);
        }
        if (changes.getName() != null) {
            g.info.setName(changes.getName());
        }
        if (changes.getDeclare() != null) {
            g.info.setDeclare(changes.getDeclare());
        }
        if (changes.getPermission() != ECGroup.Permission.NONE) {
            g.info.setPermission(changes.getPermission());
        }
        if (changes.getScope() != ECGroup.Scope.NONE) {
            g.info.setScope(changes.getScope());
        }
        String doc = "{\"groupName\":" + org.json.JSONObject.quote(g.info.getName()) + ",\"declare\":"
                + org.json.JSONObject.quote(g.info.getDeclare()) + "}";
        for (String account : g.members.keySet()) {
            if (!account.equals(manager)) {
                notice(account, new ECModifyGroupMsg(manager, doc), g);
            }
        }
        return new Result<>(OK, snapshot(g));
    }

    /** A member changes its own card, or a manager changes anyone's. */
    public synchronized Result<ECGroupMember> modifyCard(String actor, ECGroupMember card) {
        Group g = card.getBelong() == null ? null : groups.get(card.getBelong());
        if (g == null) {
            return new Result<>(NO_GROUP, null);
        }
        ECGroupMember m = g.members.get(card.getVoipAccount());
        if (m == null) {
            return new Result<>(NOT_MEMBER, null);
        }
        if (!actor.equals(card.getVoipAccount()) && !g.isManager(actor)) {
            return new Result<>(NO_PERMISSION, null);
        }
        m.setDisplayName(card.getDisplayName());
        m.setRemark(card.getRemark());
        m.setSex(card.getSex());
        m.setTel(card.getTel());
        return new Result<>(OK, new ECGroupMember(m));
    }

    /** The owner can't quit: it dismisses the group instead. */
    public synchronized int quit(String account, String groupId) {
        Group g = groups.get(groupId);
        if (g == null) {
            return NO_GROUP;
        }
        ECGroupMember m = g.members.get(account);
        if (m == null) {
            return NOT_MEMBER;
        }
        if (m.getMemberRole() == 1) {
            return NO_PERMISSION;
        }
        g.members.remove(account);
        for (String other : g.members.keySet()) {
            notice(other, new ECQuitGroupMsg(account, nick(account)), g);
        }
        return OK;
    }

    public synchronized int dismiss(String owner, String groupId) {
        Group g = groups.get(groupId);
        if (g == null) {
            return NO_GROUP;
        }
        if (!owner.equals(g.info.getOwner())) {
            return NO_PERMISSION;
        }
        groups.remove(groupId);
        for (String account : g.members.keySet()) {
            if (!account.equals(owner)) {
                notice(account, new ECDismissGroupMsg(owner, nick(owner)), g);
            }
        }
        return OK;
    }

    // ---- peers ----

    /** A peer user that a run drives: logged in as the account, it keeps what it receives. */
    public synchronized Peer peer(String account, String password) {
        if (!accounts.containsKey(account)) {
            addAccount(account, password, account);
        }
        Peer peer = new Peer(account);
        login(account, password, true, peer);
        return peer;
    }

    public final class Peer implements Client {
        public final String account;
        public final List<ECMessage> received = Collections.synchronizedList(new ArrayList<>());
        public final List<ECMessageNotify> notices = Collections.synchronizedList(new ArrayList<>());
        public final List<ECGroupNoticeMessage> groupNotices = Collections.synchronizedList(new ArrayList<>());

        Peer(String account) {
            this.account = account;
        }

        @Override
        public void onMessage(ECMessage msg) {
            received.add(msg);
        }

        @Override
        public void onNotify(ECMessageNotify notify) {
            notices.add(notify);
        }

        @Override
        public void onGroupNotice(ECGroupNoticeMessage notice) {
            groupNotices.add(notice);
        }

        /** Sends a text, or the file at path for IMAGE, VOICE and FILE; returns the message. */
        public ECMessage send(String to, ECMessage.Type type, String textOrPath, String userData) {
            ECMessage msg = ECMessage.createECMessage(type);
            if (type == ECMessage.Type.TXT) {
                msg.setBody(new ECTextMessageBody(textOrPath));
            } else {
                ECFileMessageBody body = type == ECMessage.Type.IMAGE ? new ECImageMessageBody()
                        : type == ECMessage.Type.VOICE ? new ECVoiceMessageBody() : new ECFileMessageBody();
                body.setLocalUrl(textOrPath);
                body.setFileName(new File(textOrPath).getName());
                msg.setBody(body);
            }
            msg.setTo(to);
            msg.setMsgTime(System.currentTimeMillis());
            msg.setUserData(userData);
            int code = IMService.this.send(account, msg);
            if (code != OK) {
                throw new IllegalStateException("send failed: " + code);
            }
            return msg;
        }
    }
}
