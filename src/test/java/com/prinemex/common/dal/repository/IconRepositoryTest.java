/*
 * Integration tests for icon records and the per-day recommendation row, run in the full Spring
 * context against the shared database. Icons get staggered creation times and sort orders so the
 * listing order can be predicted. A logo URL shared by two icons checks that collected logo URLs
 * hold no duplicates and no empty values. JdbcTemplate counts recommendation rows directly to
 * confirm that repeated saves on one day overwrite rather than append.
 */
package com.prinemex.common.dal.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prinemex.common.entity.Icon;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class IconRepositoryTest {

    private final long userId = ThreadLocalRandom.current().nextLong(1_000_000_000L);

    @Autowired
    private IconRepository iconRepository;

    @Autowired
    private DailyRecommendRepository dailyRecommendRepository;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Builds an icon for this test's user with a URL derived from its name and a creation time
     * minutesAgo in the past, so age can break ties on sortOrder.
     */
    private Long newIcon(String name, String linkType, int sortOrder, String logoUrl, int minutesAgo) {
        Icon icon = new Icon();
        icon.setUserId(userId);
        icon.setName(name);
        icon.setUrl("https://example.com/" + name);
        icon.setLinkType(linkType);
        icon.setSortOrder(sortOrder);
        icon.setLogoUrl(logoUrl);
        icon.setCreateTime(LocalDateTime.now().minusMinutes(minutesAgo));
        return iconRepository.insert(icon);
    }

    @Test
    void iconRecordsOrderUpdatesAndLogos() {
        String shared = "shared-" + userId + ".png";
        // old has a null link type and first sorts lowest. recent ties old on sortOrder 2 but is
        // newer, and its empty logo URL must not appear among the collected URLs.
        Long old = newIcon("old", null, 2, shared, 10);
        Long first = newIcon("first", "internal", 1, shared, 5);
        Long recent = newIcon("recent", "both", 2, "", 1);

        // An icon inserted with a null link type reads back as "external".
        assertEquals("external", iconRepository.findById(old).getLinkType());
        assertEquals("old", iconRepository.findByIdAndUserId(old, userId).getName());
        assertNull(iconRepository.findByIdAndUserId(old, userId + 1));
        // Expected order is first, recent, old: ascending sortOrder, then for the tie at 2 the
        // newer recent ahead of the older old.
        assertEquals(List.of(first, recent, old), iconRepository.queryByUserId(userId).stream()
                .map(m -> m.get("id")).toList());

        // Null arguments leave fields as they were: only the URL changes, and the name and sort
        // order survive.
        assertTrue(iconRepository.update(old, userId, null, "https://example.com/new", null, null, null, null));
        Icon icon = iconRepository.findById(old);
        assertEquals(List.of("old", "https://example.com/new", 2), List.of(icon.getName(), icon.getUrl(),
                icon.getSortOrder()));
        List<String> logoUrls = iconRepository.findAllLogoUrls();
        // Two icons carry this URL, yet it appears once in the list.
        assertEquals(1, Collections.frequency(logoUrls, shared));
        assertFalse(logoUrls.contains(""));
        // Once recent has a non-empty logo URL, that URL appears in the collected list.
        assertTrue(iconRepository.updateLogoUrl(recent, "own-" + userId + ".png"));
        assertTrue(iconRepository.findAllLogoUrls().contains("own-" + userId + ".png"));

        // A wrong owner deletes nothing and gets false.
        assertFalse(iconRepository.delete(old, userId + 1));
        assertTrue(iconRepository.delete(old, userId));
        assertNull(iconRepository.findById(old));
    }

    @Test
    void dailyRecommendKeepsOneRowPerDay() {
        // Two saves on the same day: the second replaces the movie ids, and the direct count
        // confirms there is a single row for the user.
        dailyRecommendRepository.saveOrUpdateTodayRecommend(userId, "1,2");
        dailyRecommendRepository.saveOrUpdateTodayRecommend(userId, "3,4");
        assertEquals("3,4", dailyRecommendRepository.findTodayRecommend(userId).getMovieIds());
        assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM wp_daily_recommend WHERE user_id = ?",
                Integer.class, userId));
        // A user with no row for today gets null rather than an empty record.
        assertNull(dailyRecommendRepository.findTodayRecommend(userId + 1));
    }
}
