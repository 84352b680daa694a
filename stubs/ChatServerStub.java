import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Stand-in for the chat server; not part of the client. It serves the client's one-line protocol
 * on port 21212, with the client's own parser and command classes, to any number of clients at
 * once: a thread per connection, all state guarded by this object's lock. It keeps nothing beyond
 * what the client sends and reads: no persistence, no logins, no admin commands.
 *
 */
final class ChatServerStub {
    /**
     * Port on which the client connects.
     */
    private static final int PORT = 21212;

    /**
     * Connected users by name.
     */
    private final Map<String, Session> users = new TreeMap<>();

    /**
     * Channels by name.
     */
    private final Map<String, Channel> channels = new TreeMap<>();

    /**
     * Number used for the next fresh user name.
     */
    private int nextUser = 1;

    /**
     * A connected user: its current name and the writer to its socket.
     */
    private static final class Session {
        private String name;
        private final PrintWriter writer;

        private Session(PrintWriter writer) {
            this.writer = writer;
        }
    }

    /**
     * A channel: its owner, its visibility and its members, the owner included.
     */
    private static final class Channel {
        private String owner;
        private final boolean isPublic;
        private final Set<String> members = new TreeSet<>();

        private Channel(String owner, boolean isPublic) {
            this.owner = owner;
            this.isPublic = isPublic;
            members.add(owner);
        }
    }

    /**
     * Accepts clients on the fixed port until the process is stopped.
     * @param args Unused
     * @throws IOException If the port cannot be opened
     */
    public static void main(String[] args) throws IOException {
        final ChatServerStub server = new ChatServerStub();
        try (ServerSocket serverSocket = new ServerSocket(PORT)) {
            System.out.printf("Chat server stand-in listening on port %d\n", PORT);
            while (true) {
                final Socket socket = serverSocket.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        server.serve(socket);
                    }
                }).start();
            }
        }
    }

    /**
     * Serves one client until it disconnects, then tells the others that it quit.
     * @param socket Socket of the client
     */
    private void serve(Socket socket) {
        Session session = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
             PrintWriter writer = new PrintWriter(socket.getOutputStream(), true)) {
            session = new Session(writer);
            synchronized (this) {
                while (users.containsKey("user" + nextUser)) {
                    nextUser++;
                }
                session.name = "user" + nextUser++;
                users.put(session.name, session);
                send(session, new ClientServerResponse(session.name, ClientCommand.Type.CONNECT, null));
            }

            String line;
            while ((line = reader.readLine()) != null) {
                synchronized (this) {
                    handle(session, line);
                }
            }
        } catch (IOException e) {
            // A broken connection ends the session like a closed one
        } finally {
            if (session != null) {
                synchronized (this) {
                    quit(session);
                }
            }
        }
    }

    /**
     * Handles one line from a client; a line that cannot be parsed or breaks a rule gets one
     * ERROR line to the sender and changes nothing.
     * @param session Sender of the line
     * @param line Line sent
     */
    private void handle(Session session, String line) {
        String word = "PARSE", reason;
        try {
            ClientCommand command = ClientCommandParser.parse(line);
            word = command.getType().toString();
            reason = apply(session, command);
        } catch (IllegalArgumentException e) {
            reason = "cannot parse " + line;
        }
        if (reason != null) {
            send(session, new ClientServerResponse(session.name, ClientCommand.Type.ERROR, word, null, reason));
        }
    }

    /**
     * Carries out a parsed command.
     * @param session Sender of the command
     * @param command Command sent
     * @return Reason the command is refused, or null if it was carried out
     */
    private String apply(Session session, ClientCommand command) {
        String user = session.name;
        ClientServerResponse response = new ClientServerResponse(user, command);
        String name = command.getParameterCount() > 0 ? command.getParameter(0) : null;
        Channel channel = name != null ? channels.get(name) : null;

        switch (command.getType()) {
            case NICK:
                if (!isPlainName(name) || users.containsKey(name)) {
                    return "name invalid or taken";
                }
                // Told before the rename, to the client and to everyone sharing a channel with it
                Set<String> recipients = sharing(user);
                recipients.add(user);
                sendAll(recipients, response);
                users.put(name, users.remove(user));
                session.name = name;
                for (Channel each : channels.values()) {
                    if (each.members.remove(user)) {
                        each.members.add(name);
                    }
                    if (each.owner.equals(user)) {
                        each.owner = name;
                    }
                }
                return null;
            case CREATE:
                String flag = command.getParameter(1);
                if (!isPlainName(name) || channel != null || !(flag.equals("1") || flag.equals("0"))) {
                    return "name invalid or taken, or visibility not 1 or 0";
                }
                channels.put(name, new Channel(user, flag.equals("1")));
                send(session, response);
                return null;
            case JOIN:
                if (channel == null || !channel.isPublic || channel.members.contains(user)) {
                    return "no such public channel, or already a member";
                }
                channel.members.add(user);
                sendAll(channel.members, response);
                sendNames(session, name, channel);
                return null;
            case MESG:
                if (channel == null || !channel.members.contains(user)) {
                    return "not a member";
                }
                sendAll(channel.members, response);
                return null;
            case LEAVE:
                if (channel == null || !channel.members.contains(user)) {
                    return "not a member";
                }
                sendAll(channel.members, response);
                remove(name, channel, user);
                return null;
            case KICK:
            case INVITE:
                String other = command.getParameter(1);
                if (channel == null || !channel.owner.equals(user)) {
                    return "not the owner";
                }
                if (command.getType() == ClientCommand.Type.KICK) {
                    if (!channel.members.contains(other)) {
                        return "not a member";
                    }
                    sendAll(channel.members, response);
                    remove(name, channel, other);
                    return null;
                }
                if (!users.containsKey(other) || channel.members.contains(other)) {
                    return "unknown user, or already a member";
                }
                channel.members.add(other);
                sendAll(channel.members, response);
                sendNames(users.get(other), name, channel);
                return null;
            default:
                return "not a client command";
        }
    }

    /**
     * Takes a user out of a channel; the channel is gone when it is its owner.
     */
    private void remove(String name, Channel channel, String user) {
        if (channel.owner.equals(user)) {
            channels.remove(name);
        } else {
            channel.members.remove(user);
        }
    }

    /**
     * Ends a disconnected session: those sharing a channel with it are told it quit, and the
     * channels it owned are gone.
     * @param session Session that ended
     */
    private void quit(Session session) {
        Set<String> recipients = sharing(session.name);
        users.remove(session.name);
        for (Map.Entry<String, Channel> entry : new TreeMap<>(channels).entrySet()) {
            remove(entry.getKey(), entry.getValue(), session.name);
        }
        sendAll(recipients, new ClientServerResponse(session.name, ClientCommand.Type.QUIT, null));
    }

    /**
     * Returns the other users sharing a channel with the given one.
     */
    private Set<String> sharing(String user) {
        Set<String> result = new TreeSet<>();
        for (Channel channel : channels.values()) {
            if (channel.members.contains(user)) {
                result.addAll(channel.members);
            }
        }
        result.remove(user);
        return result;
    }

    /**
     * Sends the members of a channel, the owner marked with '@', to one user.
     */
    private void sendNames(Session session, String name, Channel channel) {
        StringBuilder names = new StringBuilder();
        for (String member : channel.members) {
            names.append(names.length() > 0 ? " " : "").append(member.equals(channel.owner) ? "@" : "").append(member);
        }
        send(session, new ClientServerResponse(session.name, ClientCommand.Type.NAMES, name, null, names.toString()));
    }

    /**
     * Sends a response to each connected user of the given names.
     */
    private void sendAll(Set<String> names, ClientServerResponse response) {
        for (String name : names) {
            if (users.containsKey(name)) {
                send(users.get(name), response);
            }
        }
    }

    /**
     * Sends a response to one user.
     */
    private void send(Session session, ClientServerResponse response) {
        session.writer.println(response);
    }

    /**
     * Returns true iff the name is plain letters and digits.
     */
    private static boolean isPlainName(String name) {
        return name.matches("[A-Za-z0-9]+");
    }
}
