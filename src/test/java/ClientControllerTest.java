/*
 * Each test drives a ClientController through a ServerEnd on a loopback socket. It calls a
 * controller command and checks the exact line written with received(). It then plays the server's
 * answer with send(), which returns only after the controller has handled that line and fired its
 * action listeners, so the assertions on the model's getters that follow see the result. Each test
 * starts from the same state: connected as alice, owner of the selected public channel general.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * One test for each of the client's jobs: what the controller writes for it, and how the lines a
 * server answers with reach the model.
 *
 */
class ClientControllerTest {
    private ServerEnd server;
    private ClientController controller;

    /**
     * Connects as alice, owner of the public channel general, and selects it.
     */
    @BeforeEach
    void connect() throws Exception {
        server = new ServerEnd();
        controller = server.controller;
        // The CONNECT response comes first, so that later responses sent as alice are taken as the
        // client's own; the leave test depends on that.
        server.send(":alice CONNECT");
        controller.createChannel("general", true);
        // The public flag true is written as the parameter 1, and false as 0, as the create test
        // checks.
        assertEquals("CREATE general 1", server.received());
        server.send(":alice CREATE general 1");
        // Later tests rely on this selection, because sendMessage and kickUser write commands for
        // the selected channel, as the MESG general and KICK general lines show.
        controller.selectChannel("general");
    }

    @AfterEach
    void close() throws Exception {
        server.close();
    }


    @Test
    void create() throws Exception {
        assertEquals("[general]", controller.getChannels().toString());
        assertEquals("alice", controller.getOwner());
        assertEquals("[alice]", controller.getUsersInChannel().toString());

        // Nothing is echoed back here, so the model keeps only general, and only the written text
        // is checked.
        controller.createChannel("secret", false);
        assertEquals("CREATE secret 0", server.received());
    }

    @Test
    void join() throws Exception {
        controller.joinChannel("lobby");
        assertEquals("JOIN lobby", server.received());
        // The NAMES payload gives the owner a leading '@' and lists bob first, yet the controller
        // reports bare names, alice then bob, and takes bob as the owner.
        server.send(":alice JOIN lobby", ":alice NAMES lobby :@bob alice");
        controller.selectChannel("lobby");
        assertEquals("[alice, bob]", controller.getUsersInChannel().toString());
        assertEquals("bob", controller.getOwner());
    }

    @Test
    void select() {
        final List<String> seen = new ArrayList<>();
        controller.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // The listener reads the selection when the event fires, so each recorded entry
                // shows the state after that call: first null, then general.
                seen.add(controller.getSelectedChannel());
            }
        });
        controller.selectChannel(null);
        assertEquals("[]", controller.getHistory().toString());
        assertNull(controller.getOwner());
        controller.selectChannel("general");
        assertEquals("[:alice CREATE general 1]", controller.getHistory().toString());
        assertEquals(Arrays.asList(null, "general"), seen);
    }

    @Test
    void message() throws Exception {
        controller.sendMessage("hi there");
        assertEquals("MESG general :hi there", server.received());
        server.send(":alice MESG general :hi there");
        // The history grows only with the server's echo, not with the write itself.
        assertEquals("[:alice CREATE general 1, :alice MESG general :hi there]", controller.getHistory().toString());

        // Without a selected channel nothing is sent
        controller.selectChannel(null);
        // The NICK line read next proves this wrote nothing, since received() would otherwise have
        // returned a MESG line first.
        controller.sendMessage("lost");
        controller.changeNick("anna");
        assertEquals("NICK anna", server.received());
    }

    @Test
    void rename() throws Exception {
        controller.changeNick("anna");
        assertEquals("NICK anna", server.received());
        // Because alice is the client, the rename changes its entry in the member list and the
        // channel's owner.
        server.send(":alice NICK anna");
        assertEquals("[anna]", controller.getUsersInChannel().toString());
        assertEquals("anna", controller.getOwner());
    }

    @Test
    void invite() throws Exception {
        controller.invite("general", "bob");
        assertEquals("INVITE general bob", server.received());
        server.send(":alice INVITE general bob");
        assertEquals("[alice, bob]", controller.getUsersInChannel().toString());
    }

    @Test
    void kick() throws Exception {
        server.send(":bob JOIN general");
        // The member list marks the owner with '@'; the command carries the bare name
        controller.kickUser("@bob");
        assertEquals("KICK general bob", server.received());
        server.send(":alice KICK general bob");
        assertEquals("[alice]", controller.getUsersInChannel().toString());
    }

    @Test
    void leave() throws Exception {
        controller.leaveChannel("general");
        assertEquals("LEAVE general", server.received());
        server.send(":alice LEAVE general");
        assertEquals("[]", controller.getChannels().toString());
    }

    @Test
    void otherUserQuits() throws Exception {
        // QUIT names no channel, yet it takes bob out of general and is still recorded in
        // general's history.
        server.send(":bob JOIN general", ":bob QUIT");
        assertEquals("[alice]", controller.getUsersInChannel().toString());
        assertEquals("[:alice CREATE general 1, :bob JOIN general, :bob QUIT]", controller.getHistory().toString());
    }

    /**
     * An ERROR response and a line that cannot be parsed change nothing, and later lines are still
     * handled.
     */
    @Test
    void errorsRefusedWithoutHarm() throws Exception {
        // sendMalformed is used because send() waits for a handled event, and would fail after
        // five seconds on a line that fires no listener.
        server.sendMalformed("not a response");
        server.send(":alice ERROR JOIN :no such channel");
        assertEquals("[general]", controller.getChannels().toString());
        assertEquals("[:alice CREATE general 1]", controller.getHistory().toString());
        server.send(":bob JOIN general");
        assertEquals("[alice, bob]", controller.getUsersInChannel().toString());
    }
}
