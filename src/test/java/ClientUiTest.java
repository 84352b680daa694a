/*
 * Builds the client's panel on the event dispatch thread after four responses have already been
 * handled, then checks what its lists show and what its buttons write. Lists and buttons are found
 * by walking the component tree. Every read and click goes through ServerEnd.onEdt, which queues
 * it behind the handling of earlier lines on that same thread, so the view's refresh is complete
 * before it is read.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests of the window's content, built headless as ClientMain builds it, after responses have
 * already arrived.
 *
 */
class ClientUiTest {
    private ServerEnd server;
    private JPanel panel;
    /**
     * The channel, history and member lists, in that order.
     */
    @SuppressWarnings("rawtypes")
    private List<JList> lists;

    @BeforeEach
    void open() throws Exception {
        server = new ServerEnd();
        // These arrive before the view exists, so only ClientUi's first refresh can show them.
        server.send(":alice CONNECT", ":alice CREATE general 1", ":bob JOIN general", ":bob MESG general :hi");
        ServerEnd.onEdt(new Runnable() {
            @Override
            public void run() {
                panel = new ClientUi(server.controller).createMainPanel();
                // find returns lists in the order createMainPanel adds them (west, center, east),
                // which gives channels, history and members.
                lists = find(panel, JList.class);
                // This selection passes through the channel list's listener to
                // controller.selectChannel("general"), which in turn refreshes the member and
                // history lists.
                lists.get(0).setSelectedIndex(0);
            }
        });
    }

    @AfterEach
    void close() throws Exception {
        server.close();
    }

    /**
     * A depth-first search that does not look inside a component that already matched, and that
     * reaches each list through its scroll pane and viewport.
     */
    private static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            } else if (component instanceof Container) {
                found.addAll(find((Container) component, type));
            }
        }
        return found;
    }

    private List<Object> shown(final int list) throws Exception {
        final List<Object> result = new ArrayList<>();
        ServerEnd.onEdt(new Runnable() {
            @Override
            public void run() {
                ListModel<?> model = lists.get(list).getModel();
                for (int i = 0; i < model.getSize(); i++) {
                    result.add(model.getElementAt(i));
                }
            }
        });
        return result;
    }

    private void click(final String text) throws Exception {
        ServerEnd.onEdt(new Runnable() {
            @Override
            public void run() {
                for (AbstractButton button : find(panel, AbstractButton.class)) {
                    // Every button with this text is clicked, and doClick runs its listeners
                    // before onEdt returns.
                    if (button.getText().equals(text)) {
                        button.doClick();
                    }
                }
            }
        });
    }

    /**
     * The lists show the model, follow each response, and let go of a channel that is gone.
     */
    @Test
    void listsFollowModelAndSelection() throws Exception {
        assertEquals(List.of("general"), shown(0));
        assertEquals("general", server.controller.getSelectedChannel());
        // The owner alice is shown as "@alice", and the history lines are the ones describe
        // builds.
        assertEquals(List.of("@alice", "bob"), shown(2));
        assertEquals(List.of("alice created general", "bob joined", "bob: hi"), shown(1));

        server.send(":alice NICK anna", ":bob LEAVE general");
        assertEquals(List.of("@anna"), shown(2));
        assertEquals(List.of("alice created general", "bob joined", "bob: hi", "alice is now known as anna", "bob left"), shown(1));

        server.send(":anna LEAVE general");
        // The owner leaving drops general, so refreshAll clears the selection, and that empties
        // the history.
        assertEquals(List.of(), shown(0));
        assertNull(server.controller.getSelectedChannel());
        assertEquals(List.of(), shown(1));
    }

    /**
     * Send, kick and leave act on the field, the selected member and the selected channel.
     */
    @Test
    void controlsSendCommands() throws Exception {
        ServerEnd.onEdt(new Runnable() {
            @Override
            public void run() {
                find(panel, JTextField.class).get(0).setText("hi there");
                // Index 1 is bob, because index 0 is "@alice"; Kick member then writes the bare
                // name.
                lists.get(2).setSelectedIndex(1);
            }
        });
        click("Send");
        assertEquals("MESG general :hi there", server.received());
        click("Kick member");
        assertEquals("KICK general bob", server.received());
        click("Leave channel");
        assertEquals("LEAVE general", server.received());
    }
}
