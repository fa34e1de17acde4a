// Stand-in for the IM servers that the app talks to, which cannot be had here: a login server (HTTP GET:
// the message server's address and the file server's URLs), a message server (TCP, one JSON object a line
// each way: a request carries "seq" and "cmd", its answer the same "seq" and a "code", 0 ok, 1 refused,
// 2 failed; a line without "seq" is a push) and a file server (HTTP). One small program on 127.0.0.1;
// its users come from a text file (users.txt beside this folder is a sample).
package imserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImServer {
    static class User {
        int id;
        String account;
        String password;
        String nick;
        String avatar = "";
        String phone = "";
        String ps = "";
        final Map<Integer, String> remarks = new ConcurrentHashMap<Integer, String>();
        boolean needsVerify;
        final Set<Integer> contacts = new TreeSet<Integer>();
        final Set<Integer> groupContacts = new TreeSet<Integer>();
    }

    static class Group {
        int id;
        String name;
        int creator;
        /** Member ids with each one's nick in the group. */
        final Map<Integer, String> members = new LinkedHashMap<Integer, String>();
    }

    private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    private final Map<Integer, Group> groups = new LinkedHashMap<Integer, Group>();
    private final Map<Integer, Client> online = new HashMap<Integer, Client>();
    /** Messages kept for users who are offline, given at their next login. */
    private final Map<Integer, JSONArray> offline = new HashMap<Integer, JSONArray>();
    private final List<String> reports = new CopyOnWriteArrayList<String>();
    /** Uploaded files by id. */
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    /** Friend requests: to whom, then from whom with its text. */
    private final Map<Integer, Map<Integer, String>> requests = new HashMap<Integer, Map<Integer, String>>();
    private final List<Client> clients = new CopyOnWriteArrayList<Client>();
    private final ServerSocket messageServer;
    private final HttpServer httpServer;

    /**
     * Reads users, one "id|account|password|nick|needsVerify|contact,ids" a line (# starts a comment), and
     * listens on the ports given (0: any free one).
     */
    public ImServer(List<String> userLines, int httpPort, int messagePort) throws IOException {
        for (String line : userLines) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\|", -1);
            User user = new User();
            user.id = Integer.parseInt(parts[0].trim());
            user.account = parts[1].trim();
            user.password = parts[2].trim();
            user.nick = parts[3].trim();
            user.needsVerify = "1".equals(parts[4].trim());
            for (String contact : parts[5].split(",")) {
                if (!contact.trim().isEmpty()) {
                    user.contacts.add(Integer.parseInt(contact.trim()));
                }
            }
            users.put(user.id, user);
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        messageServer = new ServerSocket(messagePort, 50, loopback);
        httpServer = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        httpServer.createContext("/login", this::answerLogin);
        httpServer.createContext("/upload", this::upload);
        httpServer.createContext("/files/", this::download);
        httpServer.start();
        Thread acceptor = new Thread(this::accept, "imserver-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static ImServer start(Path usersFile) throws IOException {
        return new ImServer(Files.readAllLines(usersFile, StandardCharsets.UTF_8), 0, 0);
    }

    /** The URL that the app is given as its login server. */
    public String loginUrl() {
        return httpUrl() + "/login";
    }

    public int httpPort() {
        return httpServer.getAddress().getPort();
    }

    public int messagePort() {
        return messageServer.getLocalPort();
    }

    private String httpUrl() {
        return "http://127.0.0.1:" + httpPort();
    }

    /** Closes every client connection, as a server restart would. */
    public void dropClients() {
        for (Client client : clients) {
            client.close();
        }
    }

    public void stop() {
        httpServer.stop(0);
        try {
            messageServer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        dropClients();
    }

    private void answerLogin(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            answer.put("msgServerHost", "127.0.0.1");
            answer.put("msgServerPort", messageServer.getLocalPort());
            answer.put("fileDownload", httpUrl() + "/files/");
            answer.put("fileUpload", httpUrl() + "/upload");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        reply(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Keeps the multipart form field "files" of a POST; answers {"msgObj":[{"fileId": its id, usable in a URL as it stands}]}. */
    private void upload(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (int part = text.indexOf(boundary); part >= 0; part = text.indexOf(boundary, part + boundary.length())) {
            int headersEnd = text.indexOf("\r\n\r\n", part);
            int next = text.indexOf("\r\n" + boundary, part + boundary.length());
            String headers = headersEnd < 0 ? "" : new String(text.substring(part, headersEnd).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            if (next < 0 || !headers.contains("name=\"files\"")) {
                continue;
            }
            String name = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
            String fileId = (files.size() + 1) + "_" + URLEncoder.encode(name.equals(headers) ? "file" : name.substring(name.lastIndexOf('/') + 1), StandardCharsets.UTF_8);
            files.put(fileId, text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
            try {
                JSONObject answer = new JSONObject().put("msgObj", new JSONArray().put(new JSONObject().put("fileId", fileId)));
                reply(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            return;
        }
        reply(exchange, 400, new byte[0]);
    }

    /** Serves an uploaded file by its id. */
    private void download(HttpExchange exchange) throws IOException {
        byte[] file = files.get(exchange.getRequestURI().getRawPath().substring("/files/".length()));
        reply(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void accept() {
        while (!messageServer.isClosed()) {
            try {
                Client client = new Client(messageServer.accept());
                clients.add(client);
                Thread thread = new Thread(client, "imserver-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One app connected to the message server. */
    class Client implements Runnable {
        private final Socket socket;
        private final Writer writer;
        int userId;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        @Override
        public void run() {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    JSONObject request = new JSONObject(line);
                    JSONObject answer;
                    synchronized (ImServer.this) {
                        answer = handle(this, request);
                    }
                    if (answer != null) {
                        answer.put("seq", request.getInt("seq"));
                        send(answer);
                    }
                }
            } catch (IOException | JSONException e) {
                // the connection ends
            } finally {
                close();
            }
        }

        synchronized void send(JSONObject message) {
            try {
                writer.write(message.toString() + "\n");
                writer.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            clients.remove(this);
            synchronized (ImServer.this) {
                if (online.get(userId) == this) {
                    online.remove(userId);
                }
            }
        }
    }

    private static JSONObject answer(int code) throws JSONException {
        return new JSONObject().put("code", code);
    }

    private JSONObject handle(Client client, JSONObject request) throws JSONException {
        String cmd = request.getString("cmd");
        if ("login".equals(cmd)) {
            return login(client, request.getString("name"), request.getString("password"));
        }
        if (client.userId == 0) {
            return answer(2);
        }
        User me = users.get(client.userId);
        int id = request.optInt("id");
        User other = users.get(id);
        switch (cmd) {
            case "logout":
                online.remove(me.id);
                client.userId = 0;
                return answer(0);
            case "search": {
                String keywords = request.getString("keywords");
                JSONArray found = new JSONArray();
                for (User user : users.values()) {
                    if (user != me && (user.account.contains(keywords) || user.nick.contains(keywords) || String.valueOf(user.id).equals(keywords))) {
                        found.put(userJson(user, me));
                    }
                }
                return answer(0).put("users", found);
            }
            case "motifycontact":
                return motifyContact(me, request);
            case "addfriend":
                if (other == null || other == me) {
                    return answer(2);
                }
                requestsTo(other.id).put(me.id, request.getString("msg"));
                push(other.id, new JSONObject().put("push", "verify").put("from", me.id).put("msg", request.getString("msg")));
                return answer(0);
            case "acceptfriend":
                if (requestsTo(me.id).remove(id) == null || other == null) {
                    return answer(2);
                }
                me.contacts.add(other.id);
                other.contacts.add(me.id);
                push(other.id, new JSONObject().put("push", "accepted").put("from", me.id));
                return answer(0);
            case "denyfriend":
                requestsTo(me.id).remove(id);
                return answer(0);
            case "motifyuser":
                return motifyUser(me, request);
            case "sendmsg":
                return sendMessage(me, request);
            case "report":
                reports.add(me.id + " reports " + id + ": " + request.getString("content"));
                return answer(0);
            case "creategroup":
            case "modifygroup":
            case "addmembers":
            case "removemembers":
            case "quitgroup":
                return changeGroup(me, cmd, request);
            default:
                return answer(2);
        }
    }

    /** Routes a message to a user (peerType 1) or to every other member of a group of mine (2). */
    private JSONObject sendMessage(User me, JSONObject request) throws JSONException {
        int to = request.getInt("to");
        Set<Integer> receivers = new TreeSet<Integer>();
        if (request.getInt("peerType") == 1 && users.containsKey(to)) {
            receivers.add(to);
        } else if (request.getInt("peerType") == 2 && groups.containsKey(to) && groups.get(to).members.containsKey(me.id)) {
            receivers.addAll(groups.get(to).members.keySet());
            receivers.remove(me.id);
        } else {
            return answer(2);
        }
        JSONObject message = new JSONObject().put("from", me.id).put("to", to).put("peerType", request.getInt("peerType"))
                .put("msgType", request.getInt("msgType")).put("content", request.getString("content")).put("created", request.getInt("created"));
        for (int userId : receivers) {
            Client client = online.get(userId);
            if (client != null) {
                client.send(new JSONObject().put("push", "msg").put("msg", message));
            } else {
                if (!offline.containsKey(userId)) {
                    offline.put(userId, new JSONArray());
                }
                offline.get(userId).put(message);
            }
        }
        return answer(0);
    }

    /** The remark that a user gave another, or null. */
    public String remark(int userId, int otherId) {
        return users.get(userId).remarks.get(otherId);
    }

    /** What users reported, one "reporter reports peer: text" each. */
    public List<String> reports() {
        return reports;
    }

    /** Creates a group or changes one of mine; the group goes back in the answer and to its other online members. */
    private JSONObject changeGroup(User me, String cmd, JSONObject request) throws JSONException {
        Group group = groups.get(request.optInt("id"));
        if (!"creategroup".equals(cmd) && (group == null || !group.members.containsKey(me.id))) {
            return answer(2);
        }
        JSONArray memberIds = request.optJSONArray("members");
        for (int i = 0; memberIds != null && i < memberIds.length(); i++) {
            if (!users.containsKey(memberIds.getInt(i))) {
                return answer(2);
            }
        }
        Set<Integer> told = new TreeSet<Integer>();
        switch (cmd) {
            case "creategroup":
                group = new Group();
                group.id = groups.size() + 1;
                group.name = request.getString("name");
                group.creator = me.id;
                group.members.put(me.id, "");
                groups.put(group.id, group);
                // fall through: the members given join it
            case "addmembers":
                for (int i = 0; i < memberIds.length(); i++) {
                    if (!group.members.containsKey(memberIds.getInt(i))) {
                        group.members.put(memberIds.getInt(i), "");
                    }
                }
                break;
            case "modifygroup":
                if (request.getInt("field") == 3) {
                    group.name = request.getString("value");
                } else {
                    group.members.put(me.id, request.getString("value"));
                }
                break;
            case "removemembers":
                for (int i = 0; i < memberIds.length(); i++) {
                    told.add(memberIds.getInt(i));
                    group.members.remove(memberIds.getInt(i));
                }
                break;
            default:
                group.members.remove(me.id);
                break;
        }
        told.addAll(group.members.keySet());
        told.remove(me.id);
        for (int userId : told) {
            push(userId, new JSONObject().put("push", "group").put("group", groupJson(group, users.get(userId))));
        }
        return answer(0).put("group", groupJson(group, me));
    }

    private JSONObject groupJson(Group group, User viewer) throws JSONException {
        JSONArray members = new JSONArray();
        for (Map.Entry<Integer, String> member : group.members.entrySet()) {
            members.put(new JSONObject().put("id", member.getKey()).put("nick", member.getValue()));
        }
        return new JSONObject().put("id", group.id).put("name", group.name).put("creator", group.creator)
                .put("incontact", viewer.groupContacts.contains(group.id) ? 1 : 0).put("members", members);
    }

    private Map<Integer, String> requestsTo(int userId) {
        Map<Integer, String> mine = requests.get(userId);
        if (mine == null) {
            mine = new LinkedHashMap<Integer, String>();
            requests.put(userId, mine);
        }
        return mine;
    }

    /** Sends a push to the user if online. */
    private void push(int userId, JSONObject push) {
        Client client = online.get(userId);
        if (client != null) {
            client.send(push);
        }
    }

    /**
     * Adds (op 0) or deletes (op 1) a user (peerType 1) or a group (2) to my contacts; a user who needs a
     * friend request is refused (code 1).
     */
    private JSONObject motifyContact(User me, JSONObject request) throws JSONException {
        int id = request.getInt("id");
        boolean add = request.getInt("op") == 0;
        if (request.getInt("peerType") == 2) {
            Group group = groups.get(id);
            if (group == null) {
                return answer(2);
            }
            if (add) {
                me.groupContacts.add(id);
            } else {
                me.groupContacts.remove(id);
            }
            return answer(0).put("group", groupJson(group, me));
        }
        User user = users.get(id);
        if (user == null) {
            return answer(2);
        }
        if (add && user.needsVerify) {
            return answer(1);
        }
        if (add) {
            me.contacts.add(id);
        } else {
            me.contacts.remove(id);
        }
        return answer(0);
    }

    /** A change of the user's own record: field 0 avatar ({"httpurl": file id}), 1 nick, 2 ps, 4 phone; or 3, a remark for the user "id". */
    private JSONObject motifyUser(User me, JSONObject request) throws JSONException {
        int id = request.getInt("id");
        if (request.getInt("field") == 3 ? !users.containsKey(id) : id != me.id) {
            return answer(2);
        }
        String value = request.getString("value");
        switch (request.getInt("field")) {
            case 0:
                me.avatar = new JSONObject(value).getString("httpurl");
                break;
            case 1:
                me.nick = value;
                break;
            case 2:
                me.ps = value;
                break;
            case 3:
                me.remarks.put(id, value);
                break;
            case 4:
                me.phone = value;
                break;
            default:
                return answer(2);
        }
        return answer(0);
    }

    private JSONObject login(Client client, String name, String password) throws JSONException {
        User me = null;
        for (User user : users.values()) {
            if (user.account.equals(name)) {
                me = user;
            }
        }
        if (me == null || !me.password.equals(password)) {
            return answer(1);
        }
        client.userId = me.id;
        online.put(me.id, client);
        JSONArray userList = new JSONArray();
        for (User user : users.values()) {
            userList.put(userJson(user, me));
        }
        JSONArray verify = new JSONArray();
        for (Map.Entry<Integer, String> entry : requestsTo(me.id).entrySet()) {
            verify.put(new JSONObject().put("from", entry.getKey()).put("msg", entry.getValue()));
        }
        JSONArray groupList = new JSONArray();
        for (Group group : groups.values()) {
            if (group.members.containsKey(me.id)) {
                groupList.put(groupJson(group, me));
            }
        }
        JSONArray messages = offline.remove(me.id);
        return answer(0).put("self", me.id).put("users", userList).put("verify", verify).put("groups", groupList)
                .put("messages", messages == null ? new JSONArray() : messages);
    }

    private JSONObject userJson(User user, User viewer) throws JSONException {
        return new JSONObject().put("id", user.id).put("account", user.account).put("nick", user.nick)
                .put("avatar", user.avatar).put("phone", user.phone).put("ps", user.ps)
                .put("incontact", viewer.contacts.contains(user.id) ? 1 : 0);
    }

    /** Runs the servers with the users of the file given (default stubs/imserver/users.txt) until stopped. */
    public static void main(String[] args) throws Exception {
        ImServer server = start(Paths.get(args.length > 0 ? args[0] : "stubs/imserver/users.txt"));
        System.out.println("login server: " + server.loginUrl());
        Thread.currentThread().join();
    }
}
