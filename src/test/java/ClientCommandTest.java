import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Tests of the protocol's rules: commands' parameters, payloads and wire text, and the parsing
 * of client commands and server responses.
 *
 */
class ClientCommandTest {
    /**
     * Each shape of command is written as the one line the server reads, and parsed back.
     */
    @Test
    void wireTextRoundTrips() {
        String[] lines = {"CONNECT", "JOIN general", "CREATE general 1", "MESG general :hi there", "KICK general bob :bye", "MESG general :"};
        for (String line : lines) {
            assertEquals(line, ClientCommandParser.parse(line).toString());
        }

        ClientCommand mesg = ClientCommandParser.parse("MESG general :hi  there :)");
        assertEquals("general", mesg.getParameter(0));
        assertEquals("hi  there :)", mesg.getPayload());
        assertNull(ClientCommandParser.parse("LEAVE general").getPayload());
    }

    /**
     * The constructor holds each type to its count of parameters and to its payload rule.
     */
    @Test
    void parameterAndPayloadRules() {
        rejects(() -> new ClientCommand(ClientCommand.Type.JOIN, null, null, null));
        rejects(() -> new ClientCommand(ClientCommand.Type.CREATE, "general", null, null));
        rejects(() -> new ClientCommand(ClientCommand.Type.KICK, null, "bob", null));
        rejects(() -> new ClientCommand(ClientCommand.Type.QUIT, "general", null, null));
        rejects(() -> new ClientCommand(ClientCommand.Type.JOIN, "general", null, "text"));
        rejects(() -> new ClientCommand(ClientCommand.Type.MESG, "general", null, null));
        rejects(() -> new ClientCommand(ClientCommand.Type.NAMES, "general", null, null));
        rejects(() -> new ClientCommand(null, "general", null, null));
        rejects(() -> new ClientCommand(ClientCommand.Type.JOIN, "general", null, null).getParameter(1));
    }

    /**
     * Lines that are no valid command are refused.
     */
    @Test
    void parseRejectsBadLines() {
        String[] lines = {"", "HELLO general", "join general", ":hi there", "JOIN", "JOIN a b", "KICK a b c", "CONNECT :x"};
        for (final String line : lines) {
            rejects(() -> ClientCommandParser.parse(line));
        }
    }

    /**
     * A server response names its sender before the command; a line without one is refused.
     */
    @Test
    void parseServerResponse() {
        ClientServerResponse response = ClientCommandParser.parseServerResponse(":alice NAMES general :@alice bob");
        assertEquals(new ClientServerResponse("alice", ClientCommand.Type.NAMES, "general", null, "@alice bob"), response);
        assertEquals(":alice NAMES general :@alice bob", response.toString());

        String[] lines = {"alice JOIN general", ":alice", ":alice NOPE general", " :alice JOIN general"};
        for (final String line : lines) {
            rejects(() -> ClientCommandParser.parseServerResponse(line));
        }
    }

    private static void rejects(Executable executable) {
        assertThrows(IllegalArgumentException.class, executable);
    }
}
