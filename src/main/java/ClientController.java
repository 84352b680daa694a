import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Controller component of the client, linkable to the {@link ClientUi}.
 *
 */
final class ClientController {
    /**
     * Listeners notified after each server response has been handled.
     */
    private final List<ActionListener> actionListeners = new ArrayList<>();

    /**
     * Listeners notified when the selected channel changes.
     */
    private final List<ChangeListener> changeListeners = new ArrayList<>();

    /**
     * Writer to write out commands.
     */
    private final PrintWriter writer;
    /**
     * The channel currently selected by the UI.
     */
    private String selectedChannel;

    /**
     * The data model behind the controller.
     */
    private final ClientModel model;

    /**
     * Creates a new controller for the given socket.
     * @param socket Socket to use for writing commands and reading server responses
     * @param parseExecutor Executor on which received lines are parsed and handled
     * @throws IOException If the given socket throws one when attempting to get its output stream
     */
    public ClientController(Socket socket, Executor parseExecutor) throws IOException {
        // Created without autoflush; writeCommand flushes after each command so it leaves
        // immediately.
        writer = new PrintWriter(socket.getOutputStream());
        selectedChannel = null;
        model = new ClientModel();

        // Start connection handler
        Thread connectionHandler = new Thread(new ConnectionHandler(socket, parseExecutor));
        connectionHandler.setName("ConnectionHandler");
        // Daemon, so the blocked reading thread does not keep the JVM alive after the UI is gone.
        connectionHandler.setDaemon(true);
        connectionHandler.start();
    }

    /**
     * Returns the channels of which the client is currently a member.
     * @return Channels of which the client is currently a member
     */
    public Collection<String> getChannels() {
        // Returns the model's live key set, not a copy.
        return model.getChannels();
    }

    /**
     * Returns the names of all the users in the currently selected channel.
     * @return Names of all users in the selected channel
     */
    public Collection<String> getUsersInChannel() {
        // With no selection, an immutable empty set is returned rather than null.
        return selectedChannel != null ? model.getUsersInChannel(selectedChannel) : Collections.<String>emptySet();
    }

    /**
     * Returns the history of the currently selected channel.
     * @return History of the selected channel, or an empty list if no channel is selected
     */
    public Collection<ClientServerResponse> getHistory() {
        return selectedChannel != null ? model.getHistory(selectedChannel) : Collections.<ClientServerResponse>emptyList();
    }

    /**
     * Gets the name of the current channel's owner
     * @return Name of the current channel's owner, or null if no channel is selected
     */
    public String getOwner() {
        return selectedChannel != null ? model.getOwner(selectedChannel) : null;
    }

    /**
     * Gets the name of the currently selected channel, or null if no channel is selected.
     * @return Name of the currently selected channel, or null if no channel is selected
     */
    public String getSelectedChannel() {
        return selectedChannel;
    }

    /**
     * Sets the name of the currently selected channel.
     * @param channel Name of the newly selected channel
     */
    public void selectChannel(String channel) {
        // Set field, then tell all listeners
        selectedChannel = channel;
        // Listeners run synchronously on the calling thread, after the field has changed.
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener listener : changeListeners) {
            listener.stateChanged(event);
        }
    }

    /**
     * Adds an action listener to the controller.
     * @param listener Listener to add
     */
    public void addActionListener(ActionListener listener) {
        // Rejecting null here makes the failure appear at registration rather than later while
        // events are fired.
        if (listener == null) {
            throw new NullPointerException();
        }
        // The list is iterated on the parse executor's thread, so add listeners from that thread.
        actionListeners.add(listener);
    }

    /**
     * Adds a change listener to the controller.
     * @param listener Listener to add
     */
    public void addChangeListener(ChangeListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }

        changeListeners.add(listener);
    }

    /**
     * Attempts to join the client to the given channel.
     * @param channel Channel to join
     */
    public void joinChannel(String channel) {
        writeCommand(new ClientCommand(ClientCommand.Type.JOIN, channel, null, null));
    }

    /**
     * Attempts to leave the client from the given channel.
     * @param channel Channel to leave
     */
    public void leaveChannel(String channel) {
        writeCommand(new ClientCommand(ClientCommand.Type.LEAVE, channel, null, null));
    }

    /**
     * Attempts to create a new channel with the given name and visibility.
     * @param channel Name of channel to create
     * @param isPublic True iff the new channel should be public
     */
    public void createChannel(String channel, boolean isPublic) {
        // The visibility flag is sent as the second parameter. For example, a public channel
        // becomes "CREATE general 1".
        writeCommand(new ClientCommand(ClientCommand.Type.CREATE, channel, isPublic ? "1" : "0", null));
    }

    /**
     * Attempts to invite the given user into the given channel.
     * @param channel Name of channel to which to invite the user
     * @param invited Name of user to be invited
     */
    public void invite(String channel, String invited) {
        // For example, "INVITE general bob": channel first, then the invited user.
        writeCommand(new ClientCommand(ClientCommand.Type.INVITE, channel, invited, null));
    }

    /**
     * Attempts to change the client's nickname.
     * @param requestedNick Nickname to which to change the client's nickname
     */
    public void changeNick(String requestedNick) {
        writeCommand(new ClientCommand(ClientCommand.Type.NICK, requestedNick, null, null));
    }

    /**
     * Attempts to send the given message within the currently selected channel.
     * @param message Message to send
     */
    public void sendMessage(String message) {
        // Without a selection nothing is sent. A null message would throw, because MESG requires a
        // payload.
        if (selectedChannel != null) {
            writeCommand(new ClientCommand(ClientCommand.Type.MESG, selectedChannel, null, message));
        }
    }

    /**
     * Attempts to kick the given user from the client's current channel.
     * @param user User to kick
     */
    public void kickUser(String user) {
        if (selectedChannel != null) {
            // Names may carry the '@' owner marker used in NAMES payloads; KICK sends the bare
            // name.
            if (user.startsWith("@"))
                user = user.substring(1);

            writeCommand(new ClientCommand(ClientCommand.Type.KICK, selectedChannel, user, null));
        }
    }

    /**
     * Writes the given command out, marking its completion with a newline, then flushes its output stream.
     * @param command Command to write out
     */
    private void writeCommand(ClientCommand command) {
        // println appends the platform line separator, which terminates the command line.
        writer.println(command.toString());
        writer.flush();

        System.out.printf("Sent: \"%s\"\n", command.toString());
    }

    /**
     * Handler for server responses.
     * Reads lines from the socket and hands each one to the executor to be parsed and applied to the model.
     */
    private final class ConnectionHandler implements Runnable {
        /**
         * Socket from which the server's responses are read.
         */
        private final Socket socket;
        /**
         * Each received line is one task on this executor. If execute blocks until the task ends,
         * lines are handled strictly in order.
         */
        private final Executor parseExecutor;

        private ConnectionHandler(Socket socket, Executor parseExecutor) {
            this.socket = socket;
            this.parseExecutor = parseExecutor;
        }

        @Override
        public void run() {
            // Try-with-resources closes the reader when the server ends the stream or reading
            // fails.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
                String thisLine;
                // Read command from server
                while ((thisLine = reader.readLine()) != null) {
                    // Pull out the final value of the line to get it into an inner-class and runnable-friendly
                    final String line = thisLine;
                    parseExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            System.out.printf("Received: \"%s\"\n", line);

                            // Throws IllegalArgumentException for a malformed line. The exception
                            // propagates out of this task to the executor.
                            ClientServerResponse resp = ClientCommandParser.parseServerResponse(line);
                            if (resp != null) {
                                model.handle(resp);
                            }

                            // Fire an event against each listener to signify a model change
                            ActionEvent event = new ActionEvent(ClientController.this, ActionEvent.ACTION_PERFORMED, null);
                            // Fired after every received line, including ERROR responses that
                            // leave the model unchanged.
                            for (ActionListener listener : actionListeners) {
                                listener.actionPerformed(event);
                            }
                        }
                    });
                }
            } catch (IOException e) {
                // Any read failure ends the loop; no further responses are processed.
                e.printStackTrace();
            }
        }
    }
}
