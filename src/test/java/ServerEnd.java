import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

/**
 * The server's end of one client connection on 127.0.0.1, for tests: the client is a
 * {@link ClientController} joined as ClientMain joins it, and this end reads the lines it writes
 * and sends it the lines a server would.
 *
 */
final class ServerEnd implements AutoCloseable {
    /**
     * Controller of the connected client.
     */
    final ClientController controller;

    private final Socket socket;
    private final BufferedReader in;
    private final PrintWriter out;

    /**
     * One element each time the controller has handled a line and fired its listeners.
     */
    private final BlockingQueue<ActionEvent> handled = new LinkedBlockingQueue<>();

    ServerEnd() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            socket = server.accept();
            controller = new ClientController(client, new Executor() {
                @Override
                public void execute(Runnable runnable) {
                    try {
                        SwingUtilities.invokeAndWait(runnable);
                    } catch (InterruptedException | InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        socket.setSoTimeout(5000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        out = new PrintWriter(socket.getOutputStream(), true);
        onEdt(new Runnable() {
            @Override
            public void run() {
                controller.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        handled.add(e);
                    }
                });
            }
        });
    }

    /**
     * Returns the next line the client wrote.
     */
    String received() throws Exception {
        return in.readLine();
    }

    /**
     * Sends lines to the client and waits until it has handled each of them.
     */
    void send(String... lines) throws Exception {
        for (String line : lines) {
            out.println(line);
            assertNotNull(handled.poll(5, TimeUnit.SECONDS), line);
        }
    }

    /**
     * Sends a line the client cannot handle, so no listener is fired for it.
     */
    void sendMalformed(String line) {
        out.println(line);
    }

    /**
     * Runs a task on the event dispatch thread, where the controller's listeners run, and waits
     * for it.
     */
    static void onEdt(Runnable task) throws Exception {
        SwingUtilities.invokeAndWait(task);
    }

    @Override
    public void close() throws Exception {
        socket.close();
    }
}
