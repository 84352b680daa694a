import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * View component of the client: the main window's content, which shows the model through a
 * {@link ClientController} and turns the user's actions into its commands.
 *
 */
final class ClientUi {
    /**
     * Controller whose data is shown and whose commands the controls call.
     */
    private final ClientController controller;

    /**
     * Channels of which the client is a member.
     */
    private final DefaultListModel<String> channels = new DefaultListModel<>();
    /**
     * Members of the selected channel, the owner marked with a leading '@' as in NAMES payloads.
     */
    private final DefaultListModel<String> members = new DefaultListModel<>();
    /**
     * History of the selected channel, one readable line per entry.
     */
    private final DefaultListModel<String> history = new DefaultListModel<>();

    private final JList<String> channelList = new JList<>(channels);
    private final JList<String> memberList = new JList<>(members);
    private final JList<String> historyList = new JList<>(history);
    private final JTextField messageField = new JTextField();

    /**
     * True while the channel list is refilled, so that its selection events are not taken for the
     * user's.
     */
    private boolean refreshing;

    /**
     * Creates the view of the given controller and shows what its model already holds.
     * Must be called on the event dispatch thread, where the controller's listeners run.
     * @param controller Controller to show and command
     */
    public ClientUi(final ClientController controller) {
        this.controller = controller;

        channelList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        memberList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        channelList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (!refreshing && !e.getValueIsAdjusting()) {
                    controller.selectChannel(channelList.getSelectedValue());
                }
            }
        });

        // Every handled server response may change any of the lists
        controller.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                refreshAll();
            }
        });
        // A new selection changes the members and history shown
        controller.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                refreshSelectedChannel();
            }
        });

        // Responses may have been handled before this view existed
        refreshAll();
    }

    /**
     * Creates the panel holding the lists and controls of the client.
     * @return Main panel of the client's window
     */
    public JPanel createMainPanel() {
        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
        controls.add(createButton("Create channel", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String channel = ask("Name of the new channel:", "Create channel");
                if (channel == null) {
                    return;
                }
                int choice = JOptionPane.showConfirmDialog(null, "Make the channel public?", "Create channel", JOptionPane.YES_NO_CANCEL_OPTION);
                if (choice == JOptionPane.YES_OPTION || choice == JOptionPane.NO_OPTION) {
                    controller.createChannel(channel, choice == JOptionPane.YES_OPTION);
                }
            }
        }));
        controls.add(createButton("Join channel", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String channel = ask("Name of the channel to join:", "Join channel");
                if (channel != null) {
                    controller.joinChannel(channel);
                }
            }
        }));
        controls.add(createButton("Leave channel", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (controller.getSelectedChannel() != null) {
                    controller.leaveChannel(controller.getSelectedChannel());
                }
            }
        }));
        controls.add(createButton("Invite user", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String channel = controller.getSelectedChannel();
                String user = channel != null ? ask("Name of the user to invite to " + channel + ":", "Invite user") : null;
                if (user != null) {
                    controller.invite(channel, user);
                }
            }
        }));
        controls.add(createButton("Change nickname", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String nick = ask("New nickname:", "Change nickname");
                if (nick != null) {
                    controller.changeNick(nick);
                }
            }
        }));
        controls.add(createButton("Kick member", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (memberList.getSelectedValue() != null) {
                    controller.kickUser(memberList.getSelectedValue());
                }
            }
        }));

        ActionListener send = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                controller.sendMessage(messageField.getText());
                messageField.setText("");
            }
        };
        // Enter in the field sends as the button does
        messageField.addActionListener(send);
        JPanel messagePanel = new JPanel(new BorderLayout());
        messagePanel.add(messageField, BorderLayout.CENTER);
        messagePanel.add(createButton("Send", send), BorderLayout.EAST);

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(controls, BorderLayout.NORTH);
        panel.add(createScrollPane(channelList, "Channels"), BorderLayout.WEST);
        panel.add(createScrollPane(historyList, "History"), BorderLayout.CENTER);
        panel.add(createScrollPane(memberList, "Members"), BorderLayout.EAST);
        panel.add(messagePanel, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Refills the channel list, keeping the controller's selection, then the selected channel's
     * members and history.
     */
    private void refreshAll() {
        String selected = controller.getSelectedChannel();
        refreshing = true;
        channels.clear();
        for (String channel : controller.getChannels()) {
            channels.addElement(channel);
        }
        channelList.setSelectedValue(selected, true);
        refreshing = false;

        // A channel that was left, or dropped, can no longer be selected
        if (selected != null && !channels.contains(selected)) {
            controller.selectChannel(null);
        } else {
            refreshSelectedChannel();
        }
    }

    /**
     * Refills the members and the history of the selected channel.
     */
    private void refreshSelectedChannel() {
        String owner = controller.getOwner();
        members.clear();
        for (String user : controller.getUsersInChannel()) {
            members.addElement(user.equals(owner) ? "@" + user : user);
        }

        history.clear();
        for (ClientServerResponse response : controller.getHistory()) {
            history.addElement(describe(response));
        }
        historyList.ensureIndexIsVisible(history.size() - 1);
    }

    /**
     * Returns one plain readable line for a history entry.
     * @param response Response recorded in a channel's history
     * @return Readable line for the response
     */
    private static String describe(ClientServerResponse response) {
        ClientCommand command = response.getCommand();
        String sender = response.getSender();
        switch (command.getType()) {
            case MESG:
                return sender + ": " + command.getPayload();
            case CREATE:
                return sender + " created " + command.getParameter(0);
            case JOIN:
                return sender + " joined";
            case LEAVE:
                return sender + " left";
            case KICK:
                return sender + " kicked " + command.getParameter(1);
            case INVITE:
                return sender + " invited " + command.getParameter(1);
            case NICK:
                return sender + " is now known as " + command.getParameter(0);
            case QUIT:
                return sender + " quit";
            default:
                return response.toString();
        }
    }

    /**
     * Asks the user for a name, as ClientMain asks for the host.
     * @param message Question shown to the user
     * @param title Title of the dialog
     * @return Name entered, or null if the dialog was cancelled
     */
    private static String ask(String message, String title) {
        return JOptionPane.showInputDialog(null, message, title, JOptionPane.QUESTION_MESSAGE);
    }

    /**
     * Creates a button that calls the given listener when pressed.
     * @param text Text of the button
     * @param listener Listener to call
     * @return New button
     */
    private static JButton createButton(String text, ActionListener listener) {
        JButton button = new JButton(text);
        button.addActionListener(listener);
        return button;
    }

    /**
     * Wraps a list in a titled scroll pane.
     * @param list List to wrap
     * @param title Title shown above the list
     * @return Scroll pane holding the list
     */
    private static JComponent createScrollPane(JList<String> list, String title) {
        JScrollPane pane = new JScrollPane(list);
        pane.setBorder(BorderFactory.createTitledBorder(title));
        pane.setPreferredSize(new Dimension(200, 0));
        return pane;
    }
}
