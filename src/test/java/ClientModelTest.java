import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Tests of how the model takes each kind of server response.
 *
 */
class ClientModelTest {
    /**
     * Returns a model that has handled the given server lines, in order.
     */
    private static ClientModel handled(ClientModel model, String... lines) {
        for (String line : lines) {
            model.handle(ClientCommandParser.parseServerResponse(line));
        }
        return model;
    }

    /**
     * Returns a model connected as alice and owner of the public channel general, of which bob is
     * a member too.
     */
    private static ClientModel withGeneral() {
        return handled(new ClientModel(), ":alice CONNECT", ":alice CREATE general 1", ":bob JOIN general");
    }

    @Test
    void ownNickFollowsRename() {
        ClientModel model = handled(withGeneral(), ":alice NICK anna", ":anna JOIN other");
        // The client's own name follows: its join under the new name opens a channel
        assertEquals("[general, other]", model.getChannels().toString());
    }

    @Test
    void otherMemberLeaving() {
        ClientModel model = handled(withGeneral(), ":alice INVITE general carol", ":carol LEAVE general");
        assertEquals("[alice, bob]", model.getUsersInChannel("general").toString());
        assertEquals("[:alice CREATE general 1, :bob JOIN general, :alice INVITE general carol, :carol LEAVE general]", model.getHistory("general").toString());
    }

    /**
     * The channel is gone when the client itself or the owner leaves, is kicked, or the owner quits.
     */
    @Test
    void channelDroppedWithClientOrOwner() {
        for (String end : Arrays.asList(":alice LEAVE general", ":alice KICK general alice", ":bob LEAVE lobby", ":bob KICK lobby alice", ":bob KICK lobby bob", ":bob QUIT")) {
            ClientModel model = handled(withGeneral(), ":alice JOIN lobby", ":alice NAMES lobby :@bob alice", end);
            String channel = end.contains("general") ? "general" : "lobby";
            assertFalse(model.getChannels().contains(channel), end);
            assertEquals("[]", model.getUsersInChannel(channel).toString(), end);
            assertNull(model.getOwner(channel), end);
        }
    }
}
