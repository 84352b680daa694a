/*
 * Starts the client: asks for the server host, opens a socket to the fixed port, and builds a
 * controller whose server responses are handled on the Swing event thread. It then builds and
 * shows the window on that thread. An IOException while connecting or setting up the controller is
 * printed and shown in an error dialog.
 */
import java.awt.Dimension;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.util.concurrent.Executor;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

final class ClientMain {
    private static final int PORT = 21212;

    public static void main(String[] args) {
        // Ask the user for the server's host name
        try {
            String host;
            // A null result means the dialog was cancelled or closed.
            if ((host = JOptionPane.showInputDialog(null, "Enter the server's host name (localhost for this computer):", "Server host name", JOptionPane.QUESTION_MESSAGE)) == null) {
                JOptionPane.showMessageDialog(null, "No input given; defaulting to localhost.", "Server host name", JOptionPane.INFORMATION_MESSAGE);
                host = "localhost";
            }

            Socket socket = new Socket(host, PORT);

            // Received responses are handled on the event dispatch thread
            final ClientController controller = new ClientController(socket, new Executor() {
                @Override
                public void execute(Runnable runnable) {
                    try {
                        // invokeAndWait blocks the connection reader thread until each line has
                        // been handled, so lines reach the model one at a time and in arrival
                        // order, never concurrently with UI code.
                        SwingUtilities.invokeAndWait(runnable);
                    } catch (InterruptedException | InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            });

            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    ClientUi ui = new ClientUi(controller);

                    JFrame frame = new JFrame("PennPals client");
                    frame.add(ui.createMainPanel());
                    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                    frame.pack();
                    // Setting the size after pack replaces the packed size.
                    frame.setSize(new Dimension(1000, 500));
                    frame.setVisible(true);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, String.format("Client terminated on %s; see console for details.", e.getClass().getCanonicalName()),
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private ClientMain() {}
}
