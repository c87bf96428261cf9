/*
 * An integration test records login attempts for one random user and a neighbour, backdates one
 * failure, and then checks failure counting and filtered, paged log queries. Pages come back as a
 * map holding a total and a list, and the test reads both.
 */
package com.prinemex.common.dal.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class LoginLogRepositoryTest {

    @Autowired
    private LoginLogRepository loginLogRepository;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    @SuppressWarnings("unchecked")
    void recordsCountsAndQueriesAttempts() {
        // The random id makes the username unique, so counts include only this run's rows.
        long userId = ThreadLocalRandom.current().nextLong(1_000_000_000L);
        String name = "log" + userId;
        loginLogRepository.insert(userId, name, "127.0.0.1", "success", null, "agent");
        loginLogRepository.insert(userId, name, "127.0.0.1", "fail", "bad password", "agent");
        loginLogRepository.insert(userId, name, "127.0.0.1", "fail", "bad password", "agent");
        loginLogRepository.insert(userId + 1, "other" + userId, "127.0.0.1", "fail", "bad password", "agent");
        // ORDER BY id with LIMIT 1 moves only the oldest failure two days back and leaves the
        // other at the current time.
        jdbcTemplate.update("UPDATE wp_login_log SET login_time = login_time - INTERVAL 2 DAY "
                + "WHERE login_username = ? AND login_result = 'fail' ORDER BY id LIMIT 1", name);

        // Only the failure that was not moved falls in the recent window, giving 1.
        assertEquals(1, loginLogRepository.countRecentFailures(name, 15));

        String today = LocalDate.now().toString();
        String yesterday = LocalDate.now().minusDays(1).toString();
        // The status filter finds both failures whatever their dates. Today-to-today finds the
        // success and the failure that was not moved. An end date of yesterday finds only the
        // backdated one.
        assertEquals(2L, loginLogRepository.queryLoginLogs(name, "fail", null, null, userId, 1, 10).get("total"));
        assertEquals(2L, loginLogRepository.queryLoginLogs(name, null, today, today, null, 1, 10).get("total"));
        assertEquals(1L, loginLogRepository.queryLoginLogs(name, null, null, yesterday, null, 1, 10).get("total"));

        // Page 2 of size 2 over 3 rows holds only the last row, while total still counts all
        // matches.
        Map<String, Object> page = loginLogRepository.queryLoginLogs(name, null, null, null, null, 2, 2);
        assertEquals(3L, page.get("total"));
        assertEquals(1, ((List<?>) page.get("list")).size());

        // Filtering by user id alone finds the neighbour's row, and the list maps expose username
        // and status keys.
        List<Map<String, Object>> other = (List<Map<String, Object>>) loginLogRepository
                .queryLoginLogs(null, null, null, null, userId + 1, 1, 10).get("list");
        assertEquals("other" + userId, other.get(0).get("username"));
        assertEquals("fail", other.get(0).get("status"));
    }
}
