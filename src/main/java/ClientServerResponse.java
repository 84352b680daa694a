/**
 * Representation of a single server response: a command together with the user who issued it.
 *
 */
public final class ClientServerResponse {
    /**
     * Name of the user who issued the given command.
     */
    private final String sender;

    /**
     * The command issued and passed on by the server.
     */
    private final ClientCommand command;

    /**
     * Creates a new response indicating that sender issued the given command.
     * @param sender Name of the sending user, may not be null
     * @param command Command issued and passed on by the server; may not be null
     */
    public ClientServerResponse(String sender, ClientCommand command) {
        // With both non-null, equals, hashCode and toString need no null checks.
        if (sender == null || command == null)
            throw new IllegalArgumentException("ClientServerResponse must have non-null components");

        this.sender = sender;
        this.command = command;
    }

    /**
     * Convenience constructor for creating a {@link ClientServerResponse} directly
     * from its {@link ClientCommand} components.
     */
    public ClientServerResponse(String sender, ClientCommand.Type type, String param0, String param1, String payload) {
        // ClientCommand's constructor validation applies and may throw IllegalArgumentException.
        this(sender, new ClientCommand(type, param0, param1, payload));
    }

    /**
     * Convenience constructor for creating a {@link ClientServerResponse} directly
     * from its {@link ClientCommand} components.
     */
    public ClientServerResponse(String sender, ClientCommand.Type type, String payload) {
        // Only zero-parameter types (CONNECT, QUIT) are accepted here.
        this(sender, new ClientCommand(type, payload));
    }

    /**
     * Returns the name of the user who issued this response.
     * @return Name of the user who issued this response
     */
    public String getSender() {
        return sender;
    }

    /**
     * Returns the command issued to the server and passed by it in its raw form.
     * @return Command issued to the server and passed by it in its raw form
     */
    public ClientCommand getCommand() {
        return command;
    }

    /**
     * Returns true iff the given object is a response from the same user with the same command contents.
     * @param o Object to which to compare
     * @return True iff the given object is a response from the same user with the same command contents
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ClientServerResponse that = (ClientServerResponse) o;

        // Equal only when both the command and the sender match.
        if (!command.equals(that.command)) return false;
        if (!sender.equals(that.sender)) return false;

        return true;
    }

    /**
     * Returns the hash code of this response.
     * @return Hash code
     */
    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares.
        int result = sender.hashCode();
        result = 31 * result + command.hashCode();
        return result;
    }

    /**
     * Returns the representation of this server response.
     * @return Representation of this server response
     */
    @Override
    public String toString() {
        // Same form that parseServerResponse reads, such as ":alice JOIN general". This
        // round-trips when the sender and parameters contain no spaces.
        return ":" + sender + " " + command.toString();
    }
}
