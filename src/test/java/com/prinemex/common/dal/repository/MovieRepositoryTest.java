/*
 * Integration tests for movie records in the wp_drive_movie table. They cover inserts,
 * owner-scoped reads and deletes, paged search with filters and sorting, category and statistic
 * summaries, random picks, and the choice of movies that need TMDB scraping. They also check the
 * TMDB key lookup over users and several single-field updaters, read back through the drive movie
 * repository's data object. JdbcTemplate fetches batch ids and gives rows fixed creation times,
 * and every query is confined to a random per-instance user id so other runs don't disturb counts.
 */
package com.prinemex.common.dal.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.prinemex.common.dal.dataobject.DriveMovieDO;
import com.prinemex.common.entity.Movie;
import com.prinemex.common.entity.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class MovieRepositoryTest {

    private final long userId = ThreadLocalRandom.current().nextLong(1_000_000_000L);

    @Autowired
    private MovieRepository movieRepository;

    @Autowired
    private DriveMovieRepository driveMovieRepository;

    @Autowired
    private TmdbCacheRepository tmdbCacheRepository;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Builds an unsaved movie for this test's user; fields passed as null are left to the
     * repository's defaults.
     */
    private Movie movie(String title, String status, String category, String scrapeType, Integer rating) {
        Movie movie = new Movie();
        movie.setUserId(userId);
        movie.setTitle(title);
        movie.setStatus(status);
        movie.setCategory(category);
        movie.setScrapeType(scrapeType);
        movie.setRating(rating);
        return movie;
    }

    /**
     * Inserts a movie with only title, status and scrape type set and returns its id.
     */
    private long newMovie(String title, String status, String scrapeType) {
        return movieRepository.insert(movie(title, status, null, scrapeType, null));
    }

    /**
     * Pulls the titles, in order, from the list inside a page map returned by queryByPage.
     */
    @SuppressWarnings("unchecked")
    private List<Object> titles(Map<String, Object> page) {
        return ((List<Map<String, Object>>) page.get("list")).stream().map(m -> m.get("title")).toList();
    }

    @Test
    void movieRecords() {
        long id = movieRepository.insert(movie("Record", null, "drama", null, 60));
        // batchInsert returns only a count of 2, so the ids are read back ordered by id, giving B1
        // then B2.
        assertEquals(2, movieRepository.batchInsert(List.of(movie("B1", null, null, null, null),
                movie("B2", null, null, null, null))));
        List<Long> batch = jdbcTemplate.queryForList(
                "SELECT id FROM wp_drive_movie WHERE user_id = ? AND title LIKE 'B%' ORDER BY id", Long.class, userId);

        assertEquals("Record", movieRepository.findById(id).getTitle());
        assertEquals("Record", movieRepository.findById(id, userId).getTitle());
        // The owner-scoped lookup returns null for another user.
        assertNull(movieRepository.findById(id, userId + 1));

        // After B1 is marked deleted, findByIds is expected to leave out both the unknown id -1
        // and the deleted B1.
        assertEquals(1, movieRepository.updateStatus(batch.get(0), userId, "deleted"));
        assertEquals(List.of("B2", "Record"), movieRepository.findByIds(List.of(batch.get(1), -1L, batch.get(0), id))
                .stream().map(m -> m.get("title")).toList());

        // A Movie with only id and title set changes just the title. Category and rating from the
        // insert must survive, so unset fields are not written.
        Movie change = new Movie();
        change.setId(id);
        change.setTitle("Renamed");
        assertEquals(1, movieRepository.update(change));
        Movie stored = movieRepository.findById(id);
        assertEquals(List.of("Renamed", "drama", 60), List.of(stored.getTitle(), stored.getCategory(), stored.getRating()));

        // A wrong owner deletes nothing. batchDelete still reports 2 for the batch, counting B1
        // even though it was already marked deleted.
        assertEquals(0, movieRepository.deleteById(id, userId + 1));
        assertEquals(1, movieRepository.deleteById(id, userId));
        assertNull(movieRepository.findById(id));
        assertEquals(2, movieRepository.batchDelete(batch, userId));
        assertNull(movieRepository.findById(batch.get(1)));
    }

    @Test
    void listingCategoriesStatisticsAndRandom() {
        Movie starWars = movie("Star Wars", null, "scifi", "tmdb", 90);
        Movie heat = movie("Heat", null, "drama", null, 70);
        heat.setSubtitle("A Star cast");
        movieRepository.insert(starWars);
        movieRepository.insert(heat);
        movieRepository.insert(movie("Alien", "deleted", "scifi", "manual", 80));
        movieRepository.insert(movie("Zed", null, "", null, null));
        // Sets each row's creation time to a fixed base plus its id in seconds, so creation times
        // are distinct and follow insert order.
        jdbcTemplate.update("UPDATE wp_drive_movie SET create_time = TIMESTAMP '2026-01-01 00:00:00' + INTERVAL id SECOND "
                + "WHERE user_id = ?", userId);

        // The keyword "Star" matches the title Star Wars and Heat's subtitle. Sorting by rating
        // ascending puts Heat (70) before Star Wars (90).
        assertEquals(List.of("Heat", "Star Wars"), titles(movieRepository.queryByPage(userId, "Star", null, null, null, "rating", "asc", 1, 10)));
        // Only the "deleted" status filter returns Alien. Listings without a status filter include
        // it, as the total of 4 below shows.
        assertEquals(List.of("Alien"), titles(movieRepository.queryByPage(userId, null, "deleted", null, null, null, null, 1, 10)));
        assertEquals(2L, movieRepository.queryByPage(userId, null, null, "scifi", null, null, null, 1, 10).get("total"));
        // The scrape filter "none" counts the two movies with no scrape type, Heat and Zed.
        assertEquals(2L, movieRepository.queryByPage(userId, null, null, null, "none", null, null, 1, 10).get("total"));
        // A title sort with no direction comes out descending.
        assertEquals(List.of("Zed", "Star Wars", "Heat", "Alien"), titles(movieRepository.queryByPage(userId, null, null, null, null, "title", null, 1, 10)));
        assertEquals(List.of("Zed", "Alien", "Heat", "Star Wars"), titles(movieRepository.queryByPage(userId, null, null, null, null, null, "asc", 1, 10)));
        // Title ascending, page 2 of size 3, holds only the fourth title, Zed; total counts all 4
        // rows, including the deleted one.
        Map<String, Object> page = movieRepository.queryByPage(userId, null, null, null, null, "title", "asc", 2, 3);
        assertEquals(4L, page.get("total"));
        assertEquals(List.of("Zed"), titles(page));

        // Zed's empty category is left out, so only scifi and drama come back. The size check
        // shows scifi appears once although two movies carry it.
        assertEquals(Set.of("scifi", "drama"), Set.copyOf(movieRepository.findCategories(userId)));
        assertEquals(2, movieRepository.findCategories(userId).size());
        // total counts all 4 rows, and active leaves out the deleted Alien. scraped counts the two
        // rows with a scrape type, Star Wars and the deleted Alien.
        assertEquals(Map.of("total", 4L, "active", 3L, "scraped", 2L), movieRepository.getStatistics(userId));
        // Asking for 10 yields only the 3 non-deleted movies and never Alien, and a limit of 2
        // caps the result.
        List<Map<String, Object>> random = movieRepository.findRandomMovies(userId, 10);
        assertEquals(3, random.size());
        assertFalse(random.stream().anyMatch(m -> "Alien".equals(m.get("title"))));
        assertEquals(2, movieRepository.findRandomMovies(userId, 2).size());
    }

    @Test
    void usersWithTmdbKey() {
        // Four users whose keys are real, empty, null, and real but soft-deleted; only the first
        // may be returned.
        String run = "tmdb" + userId;
        List<Long> ids = new ArrayList<>();
        for (String key : new String[] {"key-" + run, "", null, "gone-" + run}) {
            User user = new User();
            user.setUsername(run + ids.size());
            user.setPassword("pw");
            user.setTmdbApiKey(key);
            userRepository.insert(user);
            // ids.size() still equals the index used in this user's name, because add runs after
            // the lookup.
            ids.add(userRepository.findByUsername(run + ids.size()).getId());
        }
        userRepository.softDelete(ids.get(3));

        // Filtered to this run's users, because the lookup spans every user in the table.
        List<Map<String, Object>> found = movieRepository.findUsersWithTmdbKey().stream()
                .filter(m -> ids.contains(m.get("userId"))).toList();
        assertEquals(List.of(Map.of("userId", ids.get(0), "tmdbApiKey", "key-" + run)), found);
    }

    @Test
    void moviesNeedingScrapeAndDuplicates() {
        // Two active "Dup" titles, a manual movie, a deleted "Dup" and three tmdb movies that will
        // get cache rows.
        long plain = newMovie("Dup", null, null);
        long twin = newMovie("Dup", null, "tmdb");
        newMovie("Manual", null, "manual");
        newMovie("Dup", "deleted", null);
        long fresh = newMovie("Fresh", null, "tmdb");
        long stale = newMovie("Stale", null, "tmdb");
        long expired = newMovie("Expired", null, "tmdb");
        for (long movieId : List.of(fresh, stale, expired)) {
            Map<String, Object> data = new HashMap<>();
            data.put("movieId", movieId);
            data.put("userId", userId);
            data.put("title", "cached");
            // Creates a cache row for each; afterwards stale is pushed back 8 days and expired
            // gets status 'expired'.
            tmdbCacheRepository.saveOrUpdate(data);
        }
        jdbcTemplate.update("UPDATE wp_tmdb_cache SET cache_time = NOW() - INTERVAL 8 DAY WHERE movie_id = ?", stale);
        jdbcTemplate.update("UPDATE wp_tmdb_cache SET status = 'expired' WHERE movie_id = ?", expired);

        // Expected ids are plain (no scrape type), twin (tmdb without cache), stale and expired.
        // manual, the deleted Dup and fresh are left out, so a current active cache counts as
        // scraped but an 8-day-old or expired one does not.
        assertEquals(List.of(plain, twin, stale, expired), movieRepository.findMoviesNeedingScrape(userId).stream()
                .map(Movie::getId).toList());
        // Only active movies sharing a title count as duplicates, so the deleted Dup is excluded
        // and plain and twin remain.
        assertEquals(List.of(plain, twin), movieRepository.getBaseMapper().findDuplicateMovies(userId).stream()
                .map(m -> m.get("id")).toList());
    }

    @Test
    void fieldUpdates() {
        long id = newMovie("Fields", null, null);
        // Updaters that return a count report 1 for an existing id and 0 for the missing id -1.
        assertEquals(1, movieRepository.updateRating(id, 75));
        movieRepository.updatePosterUrl(id, "poster");
        movieRepository.updateBackdropUrl(id, "backdrop");
        movieRepository.updateTags(id, "a,b");
        movieRepository.updateScrapeType(id, "tmdb");
        movieRepository.updateScrapeStatus(id, "failed", "timeout");
        movieRepository.updateDescription(id, "story");
        movieRepository.updateCasts(id, "Cast");
        assertEquals(1, movieRepository.updateDirectors(id, "Director"));
        assertEquals(0, movieRepository.updateRating(-1L, 1));

        // Reads back through the drive movie repository's data object to check every column the
        // updaters wrote.
        DriveMovieDO stored = driveMovieRepository.findByIdAsDO(id);
        assertEquals(List.of(75, "poster", "backdrop", "a,b", "tmdb", "failed", "timeout", "story", "Cast", "Director"),
                List.of(stored.getRating(), stored.getPosterUrl(), stored.getBackdropUrl(), stored.getTags(),
                        stored.getScrapeType(), stored.getScrapeStatus(), stored.getScrapeError(),
                        stored.getDescription(), stored.getCasts(), stored.getDirectors()));
        // driveId was never set and reads back as 0.
        assertEquals(0L, stored.getDriveId());
    }
}
