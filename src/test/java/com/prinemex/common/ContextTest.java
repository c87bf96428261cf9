/*
 * Starts the full Spring context and checks the connected schema for all eleven tables the mappers
 * define.
 */
package com.prinemex.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class ContextTest {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void contextStartsAndCreatesEveryTable() {
        // DATABASE() limits the lookup to the schema the current connection uses.
        List<String> tables = jdbcTemplate.queryForList(
                "SELECT table_name FROM information_schema.tables WHERE table_schema = DATABASE()", String.class);
        // containsAll still passes if other tables exist; on failure, the message lists the tables
        // actually found.
        assertTrue(tables.containsAll(List.of("wp_user", "wp_user_token", "wp_login_log", "wp_drive",
                "wp_drive_folder", "wp_drive_movie", "wp_icon", "wp_daily_recommend", "wp_tmdb_cache",
                "wp_tmdb_scraper_log", "wp_user_openlist")), tables.toString());
    }
}
