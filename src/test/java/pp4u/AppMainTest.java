/*
 * Drives one running node end to end. The first test writes the settings and test files, the
 * second starts the program, and the later tests act as peers over loopback sockets. State passes
 * from test to test through the shared port, folders and singletons, so the Order annotations must
 * be kept.
 */
package pp4u;

import static org.junit.jupiter.api.Assertions.*;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import evdeza.PacketFound;
import evdeza.PacketGet;
import evdeza.PacketPing;
import evdeza.PacketPong;
import evdeza.PacketQuery;
import velroza.ManageConfigure;
import velroza.ManageKeys;
import velroza.ManageNodes;
import velroza.ManageSearch;
import velroza.ManageTasks;
import velroza.ThreadLinks;
import velroza.ThreadNodes;

/**
 * One node started as main starts it, in the scratch working folder that surefire runs in; the
 * test plays its peers over sockets. The tests run in order on that one node.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AppMainTest {
    /**
     * Static, so every test shares the upload and download folders that the first test creates.
     */
    @TempDir
    static Path dir;
    static File upload, download;
    static String loopback = InetAddress.getLoopbackAddress().getHostAddress();
    static int port;
    /**
     * Filled from Random(1) so the content is the same on every run; 150000 bytes leaves most of
     * the file to fetch after a 70000-byte partial copy.
     */
    static byte[] big = new byte[150000];

    /**
     * Polls up to 100 times at 100 ms, about ten seconds in all, then asserts once more so that a
     * timeout fails the test.
     */
    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(done.getAsBoolean());
    }
    /**
     * Searches the component tree depth-first for a button with exactly this text, returning null
     * if there is none.
     */
    static javax.swing.JButton button(java.awt.Container parent, String text) {
        for (java.awt.Component c : parent.getComponents()) {
            if (c instanceof javax.swing.JButton && text.equals(((javax.swing.JButton)c).getText()))
                return (javax.swing.JButton)c;
            javax.swing.JButton found = c instanceof java.awt.Container ? button((java.awt.Container)c, text) : null;
            if (found != null)
                return found;
        }
        return null;
    }
    /** Not a packet: it records whether a node read it. */
    static class Probe implements java.io.Serializable {
        static volatile boolean read;
        /**
         * Serialization calls this private hook only when a stream actually builds a Probe; its
         * class is not in the packet filter's list, so read stays false while the filter rejects
         * it.
         */
        private void readObject(ObjectInputStream in) {
            read = true;
        }
    }
    /** A peer on a free port that reads one packet, answers it and keeps the connection open. */
    static ServerSocket answer(Object reply) throws Exception {
        // Port 0 lets the system pick a free port.
        ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            try {
                Socket socket = server.accept();
                // The reply is written only after one object has been read, and the accepted
                // socket is never closed here, so the node's side sees a connection that stays
                // open.
                new ObjectInputStream(socket.getInputStream()).readObject();
                new ObjectOutputStream(socket.getOutputStream()).writeObject(reply);
            } catch (Exception ex) {
            }
        }).start();
        return server;
    }
    static boolean listening() {
        // A successful connect means the node's listener is up; this connection sends nothing and
        // closes at once.
        try (Socket socket = new Socket(loopback, port)) {
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
    /** A peer of its own ID and address (port 1), so that its broken link goes back as a dead node. */
    static Socket link(ObjectOutputStream[] out, ObjectInputStream[] in) throws Exception {
        // PacketPing takes its address and node ID from AppMain when it is constructed, so port 1
        // and a fresh initialize must be in place at that moment; the real port is restored before
        // connecting.
        ManageConfigure.getInstance().setPort(1);
        AppMain.initialize();
        PacketPing ping = new PacketPing(1);
        ManageConfigure.getInstance().setPort(port);
        Socket socket = new Socket(loopback, port);
        // A five-second timeout makes a missing reply fail the read instead of hanging.
        socket.setSoTimeout(5000);
        out[0] = new ObjectOutputStream(socket.getOutputStream());
        // The ping is written before the input stream is built, because the ObjectInputStream
        // constructor blocks until the node's stream header arrives.
        out[0].writeObject(ping);
        in[0] = new ObjectInputStream(socket.getInputStream());
        return socket;
    }

    @Test @Order(1)
    void settingsOutlastDisposeAndLoad() throws Exception {
        // Node and key files left in the working folder by an earlier run are removed first.
        for (String name : new String[] {"pp4unode.txt", "pp4ukey.db"})
            Files.deleteIfExists(Path.of(name));
        // Binding port 0 and closing at once yields a port that is free for the node to use.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        upload = Files.createDirectory(dir.resolve("up")).toFile();
        download = Files.createDirectory(dir.resolve("down")).toFile();
        new Random(1).nextBytes(big);
        Files.write(new File(upload, "big.bin").toPath(), big);
        Files.writeString(new File(upload, "alpha.txt").toPath(), "alpha");
        Files.writeString(new File(upload, "drop.txt").toPath(), "drop");

        ManageConfigure configure = ManageConfigure.getInstance();
        configure.setPort(port);
        configure.setDynamic(loopback);
        configure.setUpload(upload);
        configure.setDownload(download);
        // The fields are changed after dispose, so the asserts pass only if load reads the values
        // back from the file.
        configure.dispose();
        configure.setPort(1);
        configure.setDynamic(null);
        configure.setUpload(null);
        configure.load();
        assertEquals(port, configure.getPort());
        assertEquals(loopback, configure.getDynamic());
        assertEquals(upload, configure.getUpload());
        assertEquals(download, configure.getDownload());
    }

    @Test @Order(2)
    void mainOpensTheWindowOnline() throws Exception {
        AppMain.main(new String[0]);
        BoxMain box = BoxMain.getInstance();
        // Being online shows both in the title's ending and in the port accepting connections.
        waitFor(() -> box.getTitle().endsWith("接続中") && listening());
        assertFalse(button(box, "接続(O)").isEnabled());
        assertTrue(button(box, "切断(D)").isEnabled());
    }

    @Test @Order(3)
    void nodesKeepLinesBeforeABadOne() throws Exception {
        // The line bad cannot be parsed, so the lines after it are not added while those before it
        // are.
        AppMain.addNodes("localhost:1\nlocalhost:2\nbad\nlocalhost:3");
        List<InfoNode> nodes = Arrays.asList(ThreadNodes.getInstance().getArray());
        assertTrue(nodes.contains(new InfoNode("localhost", 1)) && nodes.contains(new InfoNode("localhost", 2)));
        assertFalse(nodes.contains(new InfoNode("localhost", 3)));
        ManageNodes.getInstance().dispose();
        assertTrue(Files.readAllLines(Path.of("pp4unode.txt")).contains("localhost:2"));

        AppMain.removeNodes("localhost:1\nlocalhost:2");
        assertFalse(Arrays.asList(ThreadNodes.getInstance().getArray()).contains(new InfoNode("localhost", 1)));
    }

    @Test @Order(4)
    void scanAddsRenewsAndDropsKeys() throws Exception {
        ManageKeys keys = ManageKeys.getInstance();
        // Waits for the first scan to list drop.txt before the folder is changed.
        waitFor(() -> keys.searchLocal("drop").size() == 1);
        File alpha = new File(upload, "alpha.txt");
        // Moving the time back a minute makes alpha.txt's key differ, so a renewed key shows the
        // new time.
        long modified = alpha.lastModified() - 60000;
        alpha.setLastModified(modified);
        Files.writeString(new File(upload, "gamma.txt").toPath(), "gamma");
        Files.delete(new File(upload, "drop.txt").toPath());
        waitFor(() -> {
            // Each poll runs a scan, and the loop ends only once the added, dropped and renewed
            // keys all show.
            AppMain.scan();
            return keys.searchLocal("gamma").size() == 1 && keys.searchLocal("drop").isEmpty()
                && keys.searchLocal("alpha").get(0).getModified() == modified;
        });

        keys.dispose();
        List<String> saved = new ArrayList<String>();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream("pp4ukey.db"))) {
            // The key file holds serialized InfoKey objects one after another; the first three
            // read must cover the three remaining files.
            for (int i = 0; i < 3; i++)
                saved.add(((InfoKey)in.readObject()).getFilename());
        }
        assertTrue(saved.containsAll(List.of("alpha.txt", "big.bin", "gamma.txt")));
    }

    @Test @Order(5)
    void searchThenDownloadArrivesWholeAlsoFromAPartialFile() throws Exception {
        ManageSearch search = ManageSearch.getInstance();
        AppMain.search("big");
        // search fills the results before it returns, so no wait is needed here.
        assertEquals(1, search.getRowCount());
        assertEquals("big.bin", search.getKey(0).getFilename());

        Path target = new File(download, "big.bin").toPath();
        // A partial copy of the first 70000 bytes is already in place, and the download must still
        // end with the whole file.
        Files.write(target, Arrays.copyOf(big, 70000));
        AppMain.download(0);
        // A finished download leaves the task table.
        waitFor(() -> ManageTasks.getInstance().getRowCount() == 0);
        assertArrayEquals(big, Files.readAllBytes(target));

        Files.delete(target);
        AppMain.download(0);
        waitFor(() -> ManageTasks.getInstance().getRowCount() == 0);
        assertArrayEquals(big, Files.readAllBytes(target));

        Files.writeString(dir.resolve("outside.txt"), "outside");
        InfoKey outside = new InfoKey(dir.resolve("outside.txt").toFile());
        java.lang.reflect.Field filename = InfoKey.class.getDeclaredField("filename");
        filename.setAccessible(true);
        // The name is set by reflection because InfoKey has no setter for it; the node must not
        // serve this key, and closing the connection shows up here as EOFException.
        filename.set(outside, "../outside.txt");
        try (Socket socket = new Socket(loopback, port)) {
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            // Type 2 asks for a transfer connection; the pong is read and ignored.
            out.writeObject(new PacketPing(2));
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            in.readObject();
            out.writeObject(new PacketGet(outside, 0));
            assertThrows(EOFException.class, () -> in.readObject());
        }

        // This peer answers with something that is not a packet: building the download must fail,
        // and the Probe must not be built on this side either.
        try (ServerSocket server = answer(new Probe())) {
            InfoKey key = new InfoKey(new File(upload, "alpha.txt"));
            key.setNode(new InfoNode(loopback, server.getLocalPort()));
            assertThrows(Exception.class, () -> new TaskDownload(key));
            assertFalse(Probe.read);
        }
    }

    @Test @Order(6)
    void queryIsAnsweredWithinFiveHopsAndFoundKeysShowInTheResults() throws Exception {
        ObjectOutputStream[] out = new ObjectOutputStream[1];
        ObjectInputStream[] in = new ObjectInputStream[1];
        try (Socket socket = link(out, in)) {
            assertEquals(PacketPong.OK, ((PacketPong)in[0].readObject()).getType());
            PacketQuery far = new PacketQuery("big");
            // Six IDs already on the path put this query beyond five hops.
            for (int i = 0; i < 6; i++)
                far.push("peer" + i);
            PacketQuery loop = new PacketQuery("big");
            loop.push("peer");
            // This query has already passed through the node itself.
            loop.push(AppMain.getNodeID());
            PacketQuery query = new PacketQuery("alpha");
            query.push("peer");
            for (PacketQuery packet : List.of(far, loop, query))
                out[0].writeObject(packet);

            // far and loop were written first, so a first Found carrying only alpha.txt shows they
            // got no answer; its path arrives with the peer's ID already taken off.
            PacketFound found = (PacketFound)in[0].readObject();
            assertEquals("alpha.txt", found.getKeys().get(0).getFilename());
            assertEquals(1, found.getKeys().size());
            assertTrue(found.getPath().isEmpty());

            AppMain.search("remote");
            InfoKey remote = new InfoKey(new File("remote.txt"));
            remote.setNode(new InfoNode("localhost", 1));
            // An empty path marks this node as the end of the route, so the key joins the results
            // for the current word remote.
            out[0].writeObject(new PacketFound(List.of(remote), List.of()));
            waitFor(() -> ManageSearch.getInstance().getRowCount() == 1);
            assertFalse(ManageSearch.getInstance().getKey(0).isLocalKey());
        }
    }

    @Test @Order(7)
    void listenerReadsOnlyPacketsAndServesOthersWhileOnePeerIsSilent() throws Exception {
        ObjectOutputStream[] out = new ObjectOutputStream[1];
        ObjectInputStream[] in = new ObjectInputStream[1];
        // A connection that never sends anything stays open while the linked peer is being served.
        try (Socket silent = new Socket(loopback, port); Socket peer = link(out, in)) {
            assertEquals(PacketPong.OK, ((PacketPong)in[0].readObject()).getType());
        }
        try (Socket socket = new Socket(loopback, port)) {
            new ObjectOutputStream(socket.getOutputStream()).writeObject(new Probe());
            // A read of -1 means the node closed the connection after rejecting the Probe.
            assertEquals(-1, socket.getInputStream().read());
            assertFalse(Probe.read);
        }
    }

    @Test @Order(8)
    void sixthLinkGetsNgWithTheOthersAndABrokenLinkReturnsToTheNodes() throws Exception {
        List<Socket> peers = new ArrayList<Socket>();
        ObjectOutputStream[] out = new ObjectOutputStream[1];
        ObjectInputStream[] in = new ObjectInputStream[1];
        // Links left from earlier tests must be gone so that exactly five fit.
        waitFor(() -> ThreadLinks.getInstance().getSize() == 0);
        try {
            for (int i = 0; i < 5; i++) {
                peers.add(link(out, in));
                assertEquals(PacketPong.OK, ((PacketPong)in[0].readObject()).getType());
            }
            waitFor(() -> ThreadLinks.getInstance().getSize() == 5);
            // The first row after the node rows is expected to show Raw in its second column.
            assertEquals("Raw", ManageNodes.getInstance().getValueAt(ThreadNodes.getInstance().getSize(), 1));

            peers.add(link(out, in));
            PacketPong pong = (PacketPong)in[0].readObject();
            assertEquals(PacketPong.NG, pong.getType());
            assertEquals(5, pong.getNodes().length);
            // Every linked peer pinged with port 1, so the NG reply lists that address, with
            // loopback:1 first.
            assertEquals(new InfoNode(loopback, 1), pong.getNodes()[0]);

            // Closing one link makes the node drop it and put its address back among the known
            // nodes.
            peers.get(0).close();
            waitFor(() -> ThreadLinks.getInstance().getSize() == 4
                && Arrays.asList(ThreadNodes.getInstance().getArray()).contains(new InfoNode(loopback, 1)));
        } finally {
            for (Socket peer : peers)
                peer.close();
        }
    }

    @Test @Order(9)
    void cancelStopsTheTaskAndRemovesIt() throws Exception {
        // The peer answers OK to the task's ping and then stays silent, so the task stays alive
        // until it is cancelled.
        try (ServerSocket server = answer(new PacketPong(PacketPong.OK))) {
            InfoKey key = new InfoKey(new File(upload, "gamma.txt"));
            key.setNode(new InfoNode(loopback, server.getLocalPort()));
            TaskDownload task = new TaskDownload(key);
            ManageTasks.getInstance().add(task);
            assertTrue(task.isAlive());

            // The task's row index is taken from its position in the manager's array.
            AppMain.cancel(Arrays.asList(ManageTasks.getInstance().getArray()).indexOf(task));
            assertFalse(Arrays.asList(ManageTasks.getInstance().getArray()).contains(task));
            waitFor(() -> !task.isAlive());
        }
    }

    @Test @Order(10)
    void closeRollsBackAndDropsFoundKeys() throws Exception {
        BoxMain box = BoxMain.getInstance();
        // The click is made on the event thread, as a user's click would be.
        javax.swing.SwingUtilities.invokeAndWait(() -> button(box, "切断(D)").doClick());
        waitFor(() -> box.getTitle().endsWith("切断中") && !listening());
        assertTrue(button(box, "接続(O)").isEnabled());
        assertTrue(ManageKeys.getInstance().searchAll("remote").isEmpty());
        // Only the three local files remain: alpha.txt, big.bin and gamma.txt.
        assertEquals(3, ManageKeys.getInstance().searchLocal("").size());
    }
}
