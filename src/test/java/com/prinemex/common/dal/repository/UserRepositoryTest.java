/*
 * Exercises UserRepository against the database of the Spring Boot test context. It covers lookup
 * by username, email and id, soft deletion, login counters and locks, profile and admin updates,
 * and paged filtering. Every test creates its own rows through newUser, which prefixes names with
 * the per-run RUN string, and asserts only on those rows, so the tests do not depend on each other
 * or on rows already present.
 */
package com.prinemex.common.dal.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.prinemex.common.entity.User;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class UserRepositoryTest {

    /**
     * The nanosecond clock in base 36 is prefixed to every username and email, so rows from
     * separate runs against the same database do not clash and the queryUsers keyword filter
     * matches only this run's users.
     */
    private static final String RUN = Long.toString(System.nanoTime(), 36);

    @Autowired
    private UserRepository userRepository;

    /**
     * Inserts the user, then re-reads it by username so the returned User carries the database id
     * and any defaults filled on insert; a null status comes back as 1, as the first test checks.
     */
    private User newUser(String name, Integer status, Integer userType) {
        User user = new User();
        user.setUsername(RUN + name);
        user.setPassword("pw");
        user.setEmail(RUN + name + "@example.com");
        user.setStatus(status);
        user.setUserType(userType);
        userRepository.insert(user);
        return userRepository.findByUsername(RUN + name);
    }

    @Test
    void insertFindAndSoftDelete() {
        User user = newUser("acc", null, null);
        assertEquals(1, user.getStatus());
        assertEquals(user.getId(), userRepository.findByEmail(RUN + "acc@example.com").getId());
        assertEquals(RUN + "acc", userRepository.findById(user.getId()).getUsername());

        // softDelete reports one affected row, and afterwards all three finders return null, so
        // lookups skip soft-deleted users.
        assertEquals(1, userRepository.softDelete(user.getId()));
        assertNull(userRepository.findByUsername(RUN + "acc"));
        assertNull(userRepository.findByEmail(RUN + "acc@example.com"));
        assertNull(userRepository.findById(user.getId()));
    }

    @Test
    void loginBookkeeping() {
        Long id = newUser("login", null, null).getId();
        LocalDateTime at = LocalDateTime.of(2026, 1, 2, 3, 4, 5);
        userRepository.updateLastLoginInfo(id, "127.0.0.1", at);
        userRepository.incrementFailCount(id);
        userRepository.incrementFailCount(id);
        User user = userRepository.findById(id);
        assertEquals("127.0.0.1", user.getLastLoginIp());
        assertEquals(at, user.getLastLoginTime());
        assertEquals(2, user.getFailCount());

        userRepository.resetFailCount(id);
        // Setting a lock time also moves status to 2, and clearLockUntil below nulls the time and
        // returns status to 1.
        userRepository.updateLockUntil(id, at);
        user = userRepository.findById(id);
        assertEquals(0, user.getFailCount());
        assertEquals(at, user.getLockUntil());
        assertEquals(2, user.getStatus());

        userRepository.clearLockUntil(id);
        user = userRepository.findById(id);
        assertNull(user.getLockUntil());
        assertEquals(1, user.getStatus());
    }

    @Test
    void profileAndAdminChanges() {
        Long id = newUser("prof", null, null).getId();
        userRepository.updatePassword(id, "new-hash");
        userRepository.updateStatus(id, 0);
        userRepository.updateTmdbApiKey(id, "key");
        userRepository.updateUsername(id, RUN + "prof2");
        userRepository.updateAvatarUrl(id, "a.png");
        User user = userRepository.findByUsername(RUN + "prof2");
        // List.of rejects null elements, so a null from any getter here throws
        // NullPointerException instead of failing the assertion.
        assertEquals(List.of("new-hash", 0, "key", "a.png"),
                List.of(user.getPassword(), user.getStatus(), user.getTmdbApiKey(), user.getAvatarUrl()));

        // The arguments are id, email, phone, real name, status and user type, as the assertions
        // below show; this user never had a phone, so passing null leaves it null.
        assertEquals(1, userRepository.updateUser(id, "m@example.com", null, "Real", 1, 2));
        user = userRepository.findById(id);
        assertEquals(List.of("m@example.com", "Real", 1, 2),
                List.of(user.getEmail(), user.getRealName(), user.getStatus(), user.getUserType()));
        assertNull(user.getPhone());
    }

    @Test
    @SuppressWarnings("unchecked")
    void queryUsersFiltersAndPages() {
        newUser("q1", 1, 0);
        newUser("q2", 1, 2);
        newUser("q3", 0, 0);
        // q4 is soft-deleted, leaving three live matches for the keyword.
        userRepository.softDelete(newUser("q4", 1, 0).getId());

        // Page 1 with size 2 of three matches gives two rows and page 2 gives the one left; total
        // is a Long, status 0 matches only q3, and user type 2 matches only q2.
        Map<String, Object> page = userRepository.queryUsers(RUN + "q", null, null, 1, 2);
        List<Map<String, Object>> list = (List<Map<String, Object>>) page.get("list");
        assertEquals(3L, page.get("total"));
        assertEquals(2, list.size());
        assertFalse(list.get(0).containsKey("password"));
        assertEquals(1, ((List<?>) userRepository.queryUsers(RUN + "q", null, null, 2, 2).get("list")).size());
        assertEquals(1L, userRepository.queryUsers(RUN + "q", 0, null, 1, 10).get("total"));
        assertEquals(1L, userRepository.queryUsers(RUN + "q", null, 2, 1, 10).get("total"));
    }
}
