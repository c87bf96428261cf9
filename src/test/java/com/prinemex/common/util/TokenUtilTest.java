/*
 * Checks TokenUtil's static token functions: generation with the "tk_" prefix, validation from the
 * private tokenCache map or else by decoding the token itself, revocation, rejection of malformed
 * tokens, and purging of expired cache entries. The cache helper reaches the map by reflection so
 * tests can remove or plant entries.
 */
package com.prinemex.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TokenUtilTest {

    /**
     * Returns the live static map, not a copy, so changes made here affect TokenUtil directly.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, TokenUtil.TokenInfo> cache() throws Exception {
        Field field = TokenUtil.class.getDeclaredField("tokenCache");
        field.setAccessible(true);
        return (Map<String, TokenUtil.TokenInfo>) field.get(null);
    }

    @Test
    void generatedTokenValidatesFromCacheAndByDecryptingUntilRevoked() throws Exception {
        String token = TokenUtil.generateToken(42L);
        assertTrue(token.startsWith("tk_"));
        TokenUtil.TokenInfo cached = TokenUtil.validateToken(token);
        assertEquals(42L, cached.userId);
        assertSame(cached, TokenUtil.validateToken(token));

        // With the cache entry gone, validation must decode the token, which gives a new TokenInfo
        // for the same user.
        cache().remove(token);
        TokenUtil.TokenInfo decrypted = TokenUtil.validateToken(token);
        assertNotSame(cached, decrypted);
        assertEquals(42L, decrypted.userId);
        assertEquals(42L, TokenUtil.getUserId(token));

        // Revocation takes effect even though the token could still be decoded.
        TokenUtil.revokeToken(token);
        assertNull(TokenUtil.validateToken(token));
    }

    @Test
    void blankUnprefixedAndAlteredTokensGiveNull() {
        assertNull(TokenUtil.validateToken(null));
        assertNull(TokenUtil.validateToken("  "));
        String token = TokenUtil.generateToken(7L);
        assertNull(TokenUtil.getUserId(token.substring(3)));

        TokenUtil.revokeToken(token);
        char[] chars = token.toCharArray();
        int i = chars.length - 5;
        // Swapping between 'A' and 'B' makes sure the character actually changes.
        chars[i] = chars[i] == 'A' ? 'B' : 'A';
        assertNull(TokenUtil.validateToken(new String(chars)));
    }

    @Test
    void cleanExpiredTokensDropsOnlyExpiredCacheEntries() throws Exception {
        Map<String, TokenUtil.TokenInfo> cache = cache();
        // An expiry one minute in the past marks this planted entry for removal.
        cache.put("tk_expired", new TokenUtil.TokenInfo(1L, LocalDateTime.now().minusMinutes(1)));
        String live = TokenUtil.generateToken(2L);

        TokenUtil.cleanExpiredTokens();
        assertFalse(cache.containsKey("tk_expired"));
        assertTrue(cache.containsKey(live));
    }
}
