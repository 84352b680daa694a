import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JOptionPane;

/**
 * Model representation of a client's state, composed of the client's
 * name and the channels to which the client is currently connected.
 *
 */
final class ClientModel {
    /**
     * Receives and stores the history of each channel, keyed in sorted order.
     */
    private final Map<String, List<ClientServerResponse>> history;

    /**
     * Maps the channels to which the client belongs to the usernames of those fellow members.
     */
    private final Map<String, Set<String>> channels;

    /**
     * Maps the channels to which the client belongs to the username of that channel's owner.
     */
    private final Map<String, String> owners;

    /**
     * The nickname of the client represented by this state instance.
     */
    private String nick;

    /**
     * Responses for a channel without a history list are dropped, so a channel's history must be
     * created before its first response is recorded.
     */
    private void updateHistory(String channel, ClientServerResponse response) {
        if (history.containsKey(channel))
            history.get(channel).add(response);
    }

    /**
     * Creates a new client model with no connected channels and an undefined username.
     */
    public ClientModel() {
        // TreeMaps keep channels in name order, so getChannels iterates alphabetically.
        history = new TreeMap<>();
        channels = new TreeMap<>();
        owners = new TreeMap<>();
        nick = null;
    }

    /**
     * Returns the names of the channels to which this model is subscribed.
     * This set should not be modified.
     * @return Channels to which this model is subscribed
     */
    public Collection<String> getChannels() {
        // Live view of the model's keys.
        return channels.keySet();
    }

    /**
     * Returns the names of the users in the given channel.
     * If this model is not subscribed to the given channel, returns an empty set.
     * This set should not be modified.
     * @param channel Channel for which the set of users should be returned
     * @return Users in the given channel if this model is subscribed to it, or an empty set if not
     */
    public Collection<String> getUsersInChannel(String channel) {
        if (channels.containsKey(channel))
            return channels.get(channel);
        return Collections.emptySet();
    }

    /**
     * Returns all messages recorded for the given channel, in the order they were received.
     * @param channel Channel to retrieve the history for
     * @return List of all messages recorded for the channel, or an empty list if there is none
     */
    public Collection<ClientServerResponse> getHistory(String channel) {
        // A fresh list is returned when no history exists. A recorded history is returned as the
        // model's own list.
        if (history.containsKey(channel)) {
            return history.get(channel);
        }

        return new ArrayList<>();
    }

    /**
     * Returns the name of the given channel's owner.
     * @param channel Channel for which to return the owner
     * @return Name of the channel's owner, or null if not found
     */
    public String getOwner(String channel) {
        return owners.get(channel);
    }

    /**
     * Handles the given server response and updates the model
     * state accordingly.
     * @param response Command/response to handle
     */
    public void handle(ClientServerResponse response) {
        // ERROR responses change nothing. The default branch covers any constant added without a
        // handler.
        switch (response.getCommand().getType()) {
            case CONNECT:
                onConnect(response);
                break;
            case NICK:
                onNick(response);
                break;
            case CREATE:
                onCreate(response);
                break;
            case JOIN:
                onJoin(response);
                break;
            case NAMES:
                onNames(response);
                break;
            case MESG:
                onMesg(response);
                break;
            case LEAVE:
                onLeave(response);
                break;
            case KICK:
                onKick(response);
                break;
            case QUIT:
                onQuit(response);
                break;
            case INVITE:
                onInvite(response);
                break;
            case ERROR:
                // Do nothing
                break;
            default:
                throw new IllegalArgumentException("invalid command type");
        }
    }

    private void onConnect(ClientServerResponse response) {
        // The sender of CONNECT becomes this client's nickname.
        nick = response.getSender();
    }

    private void onNick(ClientServerResponse response) {
        // For NICK, the sender is the old name and the first parameter is the new one.
        String oldNick = response.getSender(), newNick = response.getCommand().getParameter(0);
        // Change global client identity, if applicable
        if (oldNick.equals(nick))
            nick = newNick;

        // Change nick in channel user sets and record it in each channel's history
        for (Map.Entry<String, Set<String>> entry : channels.entrySet()) {
            Set<String> users = entry.getValue();
            if (users.contains(oldNick)) {
                users.remove(oldNick);
                users.add(newNick);
            }

            // Recorded in every held channel with a history, whether or not the renamed user is
            // listed there.
            updateHistory(entry.getKey(), response);
        }

        // Update global channel ownership, if applicable
        for (Map.Entry<String, String> entry : owners.entrySet()) {
            // setValue during entry-set iteration updates the map in place without structural
            // change.
            if (entry.getValue().equals(oldNick)) {
                entry.setValue(newNick);
            }
        }
    }

    private void onCreate(ClientServerResponse response) {
        // The creator is the sole member and the owner, and the CREATE response is the first
        // history entry.
        String channel = response.getCommand().getParameter(0);
        Set<String> users = new TreeSet<>();
        users.add(response.getSender());
        channels.put(channel, users);
        owners.put(channel, response.getSender());
        // Must come before updateHistory, which drops responses for channels without a history
        // list.
        history.put(channel, new ArrayList<ClientServerResponse>());
        updateHistory(channel, response);
    }

    private void onJoin(ClientServerResponse response) {
        String channel = response.getCommand().getParameter(0), sender = response.getSender();

        // This client's own join starts with an empty member set; only a later NAMES response
        // fills it. Before CONNECT, nick is null and this is false.
        if (sender.equals(nick)) {
            history.put(channel, new ArrayList<ClientServerResponse>());
            channels.put(channel, new TreeSet<String>());
        } else {
            // Assumes the channel is held here; channels.get returns null otherwise.
            channels.get(channel).add(sender);
        }

        updateHistory(channel, response);
    }

    private String stripAt(String user) {
        return user.startsWith("@") ? user.substring(1) : user;
    }

    private void onNames(ClientServerResponse response) {
        String channel = response.getCommand().getParameter(0);
        // For example, "@alice bob carol" records owner alice and members {alice, bob, carol}.
        String[] users = response.getCommand().getPayload().split(" ");
        Set<String> result = new TreeSet<>();

        // A leading '@' marks the channel owner; strip it and record the owner
        for (String user : users) {
            if (user.startsWith("@")) {
                user = stripAt(user);
                owners.put(channel, user);
            }
            result.add(user);
        }

        // Replaces the member set wholesale and adds nothing to history.
        channels.put(channel, result);
    }

    private void onMesg(ClientServerResponse response) {
        String channel = response.getCommand().getParameter(0);
        updateHistory(channel, response);
    }

    private void onLeave(ClientServerResponse response) {
        String channel = response.getCommand().getParameter(0), sender = response.getSender();

        // If this client or the owner leaves, the whole channel is dropped locally.
        if (nick.equals(sender) || owners.get(channel).equals(sender)) {
            history.remove(channel);
            channels.remove(channel);
            owners.remove(channel);
        } else {
            channels.get(channel).remove(sender);
            // History is recorded only when another member leaves; a dropped channel has none.
            updateHistory(channel, response);
        }
    }

    private void onKick(ClientServerResponse response) {
        String channel = response.getCommand().getParameter(0), user = response.getCommand().getParameter(1);
        // Same rule as leaving: kicking this client or the owner drops the channel.
        if (nick.equals(user) || owners.get(channel).equals(user)) {
            history.remove(channel);
            channels.remove(channel);
            owners.remove(channel);
        } else {
            channels.get(channel).remove(user);
        }

        // For a dropped channel this is a no-op, because its history entry is already gone.
        updateHistory(channel, response);
    }

    private void onQuit(ClientServerResponse response) {
        String sender = response.getSender();

        // Iterator removal avoids ConcurrentModificationException while deleting owner entries.
        Iterator<Map.Entry<String, String>> it = owners.entrySet().iterator();
        // Drop channels owned by the quitting user
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            if (sender.equals(entry.getValue())) {
                it.remove();
                channels.remove(entry.getKey());
                history.remove(entry.getKey());
            }
        }

        // Remove the user from every remaining channel and record the quit
        for (Map.Entry<String, Set<String>> entry : channels.entrySet()) {
            // remove returns true only if the sender was a member, so the quit is recorded only
            // where it applies.
            if (entry.getValue().remove(sender)) {
                updateHistory(entry.getKey(), response);
            }
        }
    }

    private void onInvite(ClientServerResponse response) {
        String invited = response.getCommand().getParameter(1), channel = response.getCommand().getParameter(0);
        // The message dialog is modal and blocks this thread until it is dismissed.
        if (nick.equals(invited)) {
            JOptionPane.showMessageDialog(null, String.format("%s invited you to join %s!", response.getSender(), channel), "Invitation", JOptionPane.INFORMATION_MESSAGE);
            // Being invited sets up the channel the same way as joining: empty members and fresh
            // history.
            history.put(channel, new ArrayList<ClientServerResponse>());
            channels.put(channel, new TreeSet<String>());
        } else {
            channels.get(channel).add(invited);
        }
        updateHistory(channel, response);
    }
}
