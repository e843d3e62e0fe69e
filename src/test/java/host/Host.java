/*
 * Test harness that makes a temporary server home with configuration and plugins directories and a
 * free port, packs plugin jars, runs ServerHost either in this JVM or as a child java process, and
 * talks to it over HTTP and WebSocket. A static hook copies System.err into a shared buffer, so
 * in-process runs read their log from the offset recorded at construction, while a child process
 * writes to host.log in the home instead. The await helpers poll every 100 ms for up to 20
 * seconds, and close stops whichever kind of server was started.
 */
package host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Test harness: a temporary server home, plugin bundles packed from test classes and text entries,
 * the host run in this JVM or as a child process on a free port, and HTTP requests to it.
 */
public final class Host implements AutoCloseable {

    /**
     * Shared by every Host in the JVM; each instance reads only from its own _logStart onward.
     */
    private static final ByteArrayOutputStream ERR = new ByteArrayOutputStream();

    static {
        PrintStream original = System.err;
        // Every byte still reaches the real stderr; the copy into ERR is synchronized on the
        // buffer so log() never reads it in the middle of a write.
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                original.write(b);
                synchronized (ERR) {
                    ERR.write(b);
                }
            }

            @Override
            public void write(byte[] b, int off, int len) {
                original.write(b, off, len);
                synchronized (ERR) {
                    ERR.write(b, off, len);
                }
            }
        }, true));
    }

    public final File home;
    public final int port;
    /**
     * Set only by start; it stays null for child-process runs.
     */
    public ServerHost server;
    /** The ETag header of the last response. */
    public String etag;
    private Process _process;
    /**
     * Buffer size when this harness was made, so log() skips output from earlier harnesses in the
     * same JVM.
     */
    private final int _logStart;

    public Host() throws IOException {
        home = Files.createTempDirectory("o6jia-home").toFile();
        new File(home, "configuration").mkdirs();
        new File(home, "plugins").mkdirs();
        // Port 0 lets the system choose a free port; the socket is closed at once so the server
        // can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        synchronized (ERR) {
            _logStart = ERR.size();
        }
        // Every home starts with an empty platform bundle list, which tests may overwrite.
        platformBundles("");
    }

    /**
     * Replaces the platform list file with the names as given, comma-separated in the tests, and
     * returns this for chaining.
     */
    public Host platformBundles(String jarNames) throws IOException {
        Files.writeString(new File(home, "configuration/platform.bundles.properties").toPath(),
                "ordered.platform.bundles=" + jarNames + "\n");
        return this;
    }

    /** Packs a plugin into HOME/plugins, or anywhere when the name is an absolute path. */
    public File plugin(String jarName, Map<String, String> headers, List<Class<?>> classes, Map<String, String> entries)
            throws IOException {
        File file = new File(jarName).isAbsolute() ? new File(jarName) : new File(home, "plugins/" + jarName);
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Bundle-ManifestVersion 2 marks the jar as an OSGi release 4 style bundle so its headers
        // are read that way.
        manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
        headers.forEach(manifest.getMainAttributes()::putValue);
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(file), manifest)) {
            for (Class<?> type : classes) {
                // Class bytes come from the system class path and are stored under the class's
                // package path.
                String name = type.getName().replace('.', '/') + ".class";
                jar.putNextEntry(new JarEntry(name));
                try (InputStream in = ClassLoader.getSystemResourceAsStream(name)) {
                    in.transferTo(jar);
                }
            }
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                jar.putNextEntry(new JarEntry(entry.getKey()));
                // Text entries are written as UTF-8, in the iteration order of the entry map.
                jar.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    /** A test resource's text, such as "web/web.xml". */
    public static String resource(String name) throws Exception {
        // The name is resolved against the root of the test class path and read as text.
        return Files.readString(Path.of(Host.class.getResource("/" + name).toURI()));
    }

    /** Starts the host in this JVM. */
    public Host start() throws Exception {
        // The port reaches the server through a system property, which then stays set in this JVM.
        System.setProperty("o6jia.http.port", Integer.toString(port));
        server = ServerHost.start(home);
        return this;
    }

    /** Starts the host as a child process with the given extra JVM options. */
    public Host startProcess(String... options) throws IOException {
        // The child reuses this JVM's java binary and class path, with the port and SimpleLog
        // logging set as properties; SimpleLog writes to stderr, which redirectErrorStream merges
        // into host.log.
        List<String> command = new ArrayList<>(List.of(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-opens=java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
                "-Do6jia.http.port=" + port,
                "-Dorg.apache.commons.logging.Log=org.apache.commons.logging.impl.SimpleLog"));
        command.addAll(List.of(options));
        // Extra options go before the main class, and the home directory is its only argument.
        command.addAll(List.of("host.ServerHost", home.getPath()));
        _process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(home, "host.log")).start();
        return this;
    }

    public Process process() {
        return _process;
    }

    /** What the host logged since this harness was made (or, for a child process, all its output). */
    public String log() {
        // Once a child process has been started, its log file is read instead of the in-memory
        // buffer.
        if (_process != null) {
            try {
                return Files.readString(new File(home, "host.log").toPath());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        synchronized (ERR) {
            // Only the bytes written after construction are returned, decoded as UTF-8.
            return new String(ERR.toByteArray(), _logStart, ERR.size() - _logStart, StandardCharsets.UTF_8);
        }
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms; after 20 seconds the failure names what was awaited.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    public void awaitLog(String text) throws InterruptedException {
        await(text, () -> log().contains(text));
    }

    /** Status and body of a request: "200 body". */
    public String request(String method, String path, String... headers) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
            connection.setRequestMethod(method);
            // Headers come as alternating names and values.
            for (int i = 0; i < headers.length; i += 2) {
                connection.setRequestProperty(headers[i], headers[i + 1]);
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above carry their body on the error stream, which can be null,
            // giving an empty body.
            InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8);
            // Recorded from every response, and null when the header is absent.
            etag = connection.getHeaderField("ETag");
            return status + " " + text;
        } catch (IOException e) {
            // A connection failure is returned as text instead of thrown, so awaitGet can keep
            // polling.
            return "failed " + e;
        }
    }

    /** Sends one text message over a WebSocket at the path: the reply, or how the exchange failed. */
    public String webSocket(String path, String message) {
        return webSocket(path, message, new CompletableFuture<>());
    }

    /** The same, and closed completes with "closed CODE" when the server closes the WebSocket. */
    public String webSocket(String path, String message, CompletableFuture<String> closed) {
        CompletableFuture<String> reply = new CompletableFuture<>();
        try {
            WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create("ws://127.0.0.1:" + port + path), new WebSocket.Listener() {
                        @Override
                        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                            // The first text frame completes the reply and later frames cannot
                            // change it; request(1) asks for the next message.
                            reply.complete(data.toString());
                            webSocket.request(1);
                            return null;
                        }

                        @Override
                        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
                            // A close before any text also ends the reply, as "closed CODE".
                            reply.complete("closed " + statusCode);
                            closed.complete("closed " + statusCode);
                            return null;
                        }
                    }).get(10, TimeUnit.SECONDS);
            // Connecting and waiting for the reply each take at most 10 seconds; a timeout or any
            // other failure comes back as "failed ...".
            socket.sendText(message, true);
            return reply.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            return "failed " + e;
        }
    }

    public String get(String path) {
        return request("GET", path);
    }

    /** Waits until a path answers other than 404 (web bundles register a moment after they start). */
    public String awaitGet(String path) throws InterruptedException {
        // The path is fetched up to twice per poll and once more for the returned result.
        await(path, () -> !get(path).startsWith("404") && !get(path).startsWith("failed"));
        return get(path);
    }

    @Override
    public void close() throws Exception {
        // Both fields are null when neither start method ran, and then nothing is stopped.
        if (server != null) {
            server.stop();
        }
        if (_process != null) {
            _process.destroyForcibly().waitFor();
        }
    }
}
