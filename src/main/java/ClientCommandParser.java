import java.util.LinkedList;
import java.util.List;

/**
 * Utility for parsing client commands from one-line request strings.
 *
 */
public final class ClientCommandParser {

    /**
     * Parses a server response of the form ":sender COMMAND ...".
     * @param line Line to parse
     * @return Represented server response
     * @throws IllegalArgumentException If the line has no sender prefix or cannot be parsed
     */
    public static ClientServerResponse parseServerResponse(String line) {
        // idx <= 0 also rejects a line with no space, since a sender must be followed by a
        // command.
        int idx = line.indexOf(' ');
        if (idx <= 0 || !line.startsWith(":"))
            throw new IllegalArgumentException("client received response without prefix");

        // Drops the leading ':'. For example, ":alice JOIN general" gives user "alice" and the
        // rest "JOIN general".
        String user = line.substring(1, idx);
        line = line.substring(idx + 1);

        return new ClientServerResponse(user, parse(line));
    }

    /**
     * Attempts to return a command object from the given command line string.
     * @param line Line to parse
     * @return Represented command object
     * @throws IllegalArgumentException If the line cannot be parsed into a valid command
     */
    public static ClientCommand parse(String line) {
        // Any of these may remain unset if there are not enough words on the line.
        ClientCommand.Type type = null;
        List<String> parameters = new LinkedList<>();
        String payload = null;

        // Read the tokens from the line
        int idx;
        // Each pass consumes one space-terminated word. The last word has no trailing space and is
        // handled after the loop.
        while ((idx = line.indexOf(' ')) > 0) {
            // A ':' word starts the payload, which keeps every remaining character, spaces
            // included.
            if (line.startsWith(":")) {
                // Payload found
                payload = line.substring(1);
                line = "";
                break;
            }

            // More input available, parse as normal
            String word = line.substring(0, idx);
            // The first word is the type. valueOf throws IllegalArgumentException for an unknown
            // word, matching this method's contract.
            if (type == null)
                type = ClientCommand.Type.valueOf(word);
            else
                parameters.add(word);

            line = line.substring(idx + 1);
        }

        // If there is anything left in the line
        if (!line.isEmpty()) {
            // A trailing token starting with ":" is the payload; otherwise it is
            // the command type or the last parameter
            if (line.startsWith(":")) {
                // A final ":text" with no spaces in it is the payload.
                payload = line.substring(1);
            } else {
                if (type == null)
                    type = ClientCommand.Type.valueOf(line);
                else
                    parameters.add(line);
            }
        }

        // Reached only when no type word was found, such as for an empty line or a payload alone.
        if (type == null)
            throw new IllegalArgumentException("unknown command type");

        // Rejected here because the command stores at most two parameters.
        if (parameters.size() > 2) {
            // Too many parameters
            throw new IllegalArgumentException("too many parameters");
        }

        String param0 = parameters.size() >= 1 ? parameters.get(0) : null,
                param1 = parameters.size() >= 2 ? parameters.get(1) : null;

        // The constructor still checks the count and payload rules for the type, throwing
        // IllegalArgumentException on a mismatch.
        return new ClientCommand(type, param0, param1, payload);
    }

    /**
     * Static utility; not instantiable.
     */
    private ClientCommandParser() {}
}
