package com.zallara.miniboardx;

import com.zallara.standin.StandInServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The stand-in server on a temporary folder, loading the plugin from target/classes through the
 * server's own loader. Its config starts as the bundled default with the web editor on 127.0.0.1
 * and a free port.
 */
final class TestServer implements AutoCloseable {
    final Path root;
    final int webPort;
    private StandInServer server;
    private String[] options = new String[0];

    TestServer(Path root) throws IOException {
        this.root = root;
        try (ServerSocket socket = new ServerSocket(0)) {
            this.webPort = socket.getLocalPort();
        }
        Files.createDirectories(dataFolder());
        writeConfig(read(new File("target/classes/config.yml").toPath())
                .replace("bind-address: 0.0.0.0", "bind-address: 127.0.0.1")
                .replace("port: 6756", "port: " + webPort));
    }

    Path dataFolder() {
        return root.resolve("plugins").resolve("MiniBoardX");
    }

    Path file(String name) {
        return dataFolder().resolve(name);
    }

    String config() throws IOException {
        return read(file("config.yml"));
    }

    void writeConfig(String yaml) throws IOException {
        Files.write(file("config.yml"), yaml.getBytes(StandardCharsets.UTF_8));
    }

    /** Replaces text in config.yml, failing when it is not there. */
    void editConfig(String from, String to) throws IOException {
        String yaml = config();
        if (!yaml.contains(from)) throw new IllegalArgumentException("config.yml has no " + from);
        writeConfig(yaml.replace(from, to));
    }

    /** Starts the server with the stand-in server's options (--minecraft=VERSION, --paper, --folia). */
    TestServer start(String... serverOptions) {
        options = serverOptions;
        server = new StandInServer(root.toFile(), options);
        server.start(new File("target/classes"));
        return this;
    }

    void restart() {
        server.stop();
        start(options);
    }

    String run(String line) {
        List<String> out = server.console(line);
        return String.join("\n", out);
    }

    List<String> lines(String line) {
        return server.console(line);
    }

    void ticks(int ticks) {
        server.waitTicks(ticks);
    }

    /** The sidebar titles a player is shown over eight looks five ticks apart. */
    Set<String> titles(String player) {
        Set<String> titles = new HashSet<String>();
        for (int i = 0; i < 8; i++) {
            titles.add(lines("board " + player).get(0));
            ticks(5);
        }
        return titles;
    }

    @Override
    public void close() {
        if (server != null) server.stop();
    }

    static String read(Path path) throws IOException {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }
}
