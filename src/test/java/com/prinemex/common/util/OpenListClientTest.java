/*
 * Runs OpenListClient and UserOpenlistRepository end to end against a Python stub server, started
 * once for the whole class in a child process, whose file tree lives in the shared temporary root
 * directory. Each test instance draws a random userId and binds it with bindConnection. It then
 * drives binding, masking, token renewal and file calls through the client. State is checked
 * through the repository or read straight from the wp_user_openlist table with JdbcTemplate, and
 * userId + 1 serves as a user with no binding.
 */
package com.prinemex.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prinemex.common.dal.repository.UserOpenlistRepository;
import com.prinemex.common.entity.UserOpenlist;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.client.RestTemplate;

/**
 * 针对 stubs/openlist_stub.py（OpenList 替身服务）运行
 */
@SpringBootTest
class OpenListClientTest {

    /**
     * Shared by all tests; startStub starts it and stopStub destroys it.
     */
    private static Process stub;

    private static String baseUrl;

    @TempDir
    static Path root;

    /**
     * JUnit builds a new instance for each test method by default, so each test gets its own id
     * and its own binding row.
     */
    private final long userId = ThreadLocalRandom.current().nextLong(1_000_000_000L);

    @Autowired
    private OpenListClient openListClient;

    @Autowired
    private UserOpenlistRepository userOpenlistRepository;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Binding to port 0 lets the OS pick a port; the number is returned after the socket closes,
     * so nothing holds the port until the caller binds it.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeAll
    static void startStub() throws Exception {
        int port = freePort();
        // The stub takes port, username, password and root directory in that order; inheritIO
        // sends its output to the test console.
        stub = new ProcessBuilder("python3", "stubs/openlist_stub.py", String.valueOf(port), "admin", "secret",
                root.toString())
                .inheritIO().start();
        baseUrl = "http://127.0.0.1:" + port;
        // Makes up to 100 connection attempts 100 ms apart, about ten seconds, and returns at the
        // first accepted connection; if none is accepted, the method ends anyway and the tests run
        // against a closed port.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopStub() {
        stub.destroy();
    }

    /**
     * Reads the token straight from the repository, so tests can see when the client has replaced
     * it.
     */
    private String storedToken() {
        return userOpenlistRepository.findByUserId(userId).getToken();
    }

    @SuppressWarnings("unchecked")
    private List<Object> names(Map<String, Object> response) {
        Map<String, Object> data = (Map<String, Object>) response.get("data");
        return ((List<Map<String, Object>>) data.get("content")).stream().map(m -> m.get("name")).toList();
    }

    @Test
    void testConnection() throws IOException {
        Map<String, Object> ok = openListClient.testConnection(baseUrl, "admin", "secret");
        assertEquals(true, ok.get("success"));
        assertNotNull(ok.get("token"));
        Map<String, Object> wrong = openListClient.testConnection(baseUrl, "admin", "wrong");
        assertEquals(false, wrong.get("success"));
        assertTrue(wrong.get("message").toString().contains("password is incorrect"));
        // A freshly freed port has nothing listening on it, and the client reports failure in its
        // result map instead of throwing.
        Map<String, Object> down = openListClient.testConnection("http://127.0.0.1:" + freePort(), "admin", "secret");
        assertEquals(false, down.get("success"));
    }

    @Test
    void bindInfoRefreshAndUnbind() {
        assertEquals(false, openListClient.bindConnection(userId, baseUrl, "admin", "wrong").get("success"));
        assertNull(openListClient.getUserOpenlist(userId));
        assertEquals(true, openListClient.bindConnection(userId, baseUrl, "admin", "secret").get("success"));

        // The raw columns differ from the plain values, yet getUserOpenlist returns the plain
        // ones, so URL, username and password are stored encoded and decoded on read, while the
        // token matches the raw column.
        Map<String, Object> raw = jdbcTemplate.queryForMap("SELECT * FROM wp_user_openlist WHERE user_id = ?", userId);
        assertNotEquals(baseUrl, raw.get("openlist_url"));
        assertNotEquals("admin", raw.get("openlist_username"));
        assertNotEquals("secret", raw.get("openlist_password"));
        UserOpenlist config = openListClient.getUserOpenlist(userId);
        assertEquals(List.of(baseUrl, "admin", "secret", raw.get("token")), List.of(config.getOpenlistUrl(),
                config.getOpenlistUsername(), config.getOpenlistPassword(), config.getToken()));
        assertTrue(config.isTokenValid());
        assertEquals(baseUrl, openListClient.getUserBaseUrl(userId));

        Map<String, Object> info = openListClient.getUserOpenlistInfo(userId);
        // The info view masks the host and the username, so "admin" becomes "ad***in", and it
        // leaves out the password.
        assertEquals(baseUrl.replace("127.0.0.1", "12***"), info.get("openlistUrl"));
        assertEquals("ad***in", info.get("openlistUsername"));
        assertEquals(true, info.get("tokenValid"));
        assertFalse(info.containsKey("openlistPassword"));

        String before = storedToken();
        // A refresh logs in again and stores a new token; for a user with no binding it returns
        // false.
        assertTrue(openListClient.refreshAndVerifyToken(userId));
        assertNotEquals(before, storedToken());
        assertFalse(openListClient.refreshAndVerifyToken(userId + 1));

        assertEquals(true, openListClient.unbindConnection(userId).get("success"));
        Map<String, Object> again = openListClient.unbindConnection(userId);
        assertEquals(false, again.get("success"));
        assertEquals("解绑失败：未找到绑定记录", again.get("message"));
    }

    @Test
    void fileOperations() throws IOException {
        openListClient.bindConnection(userId, baseUrl, "admin", "secret");
        String dir = "/media" + userId;
        assertEquals(200, openListClient.createFolder(userId, dir + "/a").get("code"));
        assertEquals(List.of("a"), names(openListClient.listFiles(userId, dir, 1, 10)));
        // substring(1) drops the leading slash, because resolving an absolute path would replace
        // root instead of staying under it. The 1234-byte file is written without the client and
        // must appear in the next listing.
        Path movie = Files.write(root.resolve(dir.substring(1)).resolve("movie.mkv"), new byte[1234]);
        // Index 1 relies on the stub listing folder "a" before the file.
        Map<String, Object> listed = openListClient.listAll(userId, dir).get(1);
        assertEquals(Map.of("name", "movie.mkv", "is_dir", false, "size", 1234), listed);
        assertEquals(listed, openListClient.getFileDetail(userId, dir + "/movie.mkv").get("data"));
        assertEquals(200, openListClient.deleteFiles(userId, dir, new String[] {"a", "movie.mkv"}).get("code"));
        assertFalse(Files.exists(movie));
        assertEquals(List.of(), names(openListClient.listFiles(userId, dir, 1, 10)));

        // 105 folders check that listAll returns every entry of the directory, not only the first
        // page.
        for (int i = 0; i < 105; i++) {
            openListClient.createFolder(userId, dir + "/big/f" + i);
        }
        assertEquals(105, openListClient.listAll(userId, dir + "/big").size());
        assertTrue(openListClient.getStorageList(userId).stream().anyMatch(s -> dir.equals(s.get("mount_path"))));

        long unbound = userId + 1;
        // Each of the six client calls must throw a RuntimeException with the same not-bound
        // message for a user with no row.
        for (Executable call : List.<Executable>of(() -> openListClient.listFiles(unbound, "/", 1, 10),
                () -> openListClient.listAll(unbound, "/"), () -> openListClient.getFileDetail(unbound, "/"),
                () -> openListClient.createFolder(unbound, "/x"), () -> openListClient.getStorageList(unbound),
                () -> openListClient.deleteFiles(unbound, "/", new String[] {"x"}))) {
            assertEquals("用户未绑定 OpenList", assertThrows(RuntimeException.class, call).getMessage());
        }
    }

    @Test
    void expiredAndDroppedTokensAreRenewed() {
        openListClient.bindConnection(userId, baseUrl, "admin", "secret");
        String expired = storedToken();
        // Keeps the token but sets its expiry one second in the past; listFiles still succeeds and
        // the stored token changes, so the client renews an expired token before calling.
        userOpenlistRepository.updateToken(userId, expired, System.currentTimeMillis() - 1000);
        assertEquals(200, openListClient.listFiles(userId, "/", 1, 10).get("code"));
        assertNotEquals(expired, storedToken());

        String before = storedToken();
        // Makes the stub forget the tokens it issued while the stored one still looks valid; the
        // next call still returns 200 with a new stored token, so the client also logs in again
        // when the server turns a token down.
        new RestTemplate().postForObject(baseUrl + "/stub/drop-tokens", Map.of(), Map.class);
        assertEquals(200, openListClient.listFiles(userId, "/", 1, 10).get("code"));
        assertNotEquals(before, storedToken());
    }

    @Test
    void repositoryStorageAndHeartbeat() {
        openListClient.bindConnection(userId, baseUrl, "admin", "secret");
        assertTrue(userOpenlistRepository.findAllActive().stream().anyMatch(c -> c.getUserId() == userId));
        userOpenlistRepository.updateStorageConfig(userId, "7", "/uc");
        // updateHeartbeat stores the status and error and also sets the last heartbeat time, which
        // is checked below.
        userOpenlistRepository.updateHeartbeat(userId, "failed", "timeout");
        UserOpenlist config = userOpenlistRepository.findByUserId(userId);
        assertEquals(List.of("7", "/uc", "failed", "timeout"), List.of(config.getStorageId(), config.getMountPath(),
                config.getHeartbeatStatus(), config.getHeartbeatError()));
        assertNotNull(config.getLastHeartbeatTime());
    }
}
