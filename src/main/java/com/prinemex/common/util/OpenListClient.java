/*
 * Wraps HTTP calls to each user's remote file server and keeps that user's URL, credentials and
 * cached token in a repository. testConnection posts credentials to the login endpoint and returns
 * a result map. Binding, manual refresh, expired-token refresh and forced refresh all reuse it,
 * then store the token with a 24-hour expiry. File operations take the user's base URL, build a
 * JSON body and send it through postWithRetry. postWithRetry gets a valid token, puts it in the
 * Authorization header and, on an HTTP 401 or a body saying the token is invalidated, logs in
 * again and retries once.
 */
package com.prinemex.common.util;

import com.prinemex.common.dal.repository.UserOpenlistRepository;
import com.prinemex.common.entity.UserOpenlist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * OpenList API 客户端
 * 封装 OpenList API 调用，支持自助式连接绑定
 */
@Slf4j
@Component
public class OpenListClient {

    /**
     * Holds each user's server URL, credentials, cached token and expiry; every method here reads
     * or writes user state only through this repository.
     */
    @Autowired
    private UserOpenlistRepository userOpenlistRepository;

    /**
     * One RestTemplate with default settings serves every call from this component.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    /**
     * 测试 OpenList 连接（仅测试登录，不保存配置）
     *
     * @param openlistUrl OpenList URL
     * @param openlistUsername OpenList 用户名
     * @param openlistPassword OpenList 密码
     * @return 测试结果 {success: boolean, message: string, token: string}
     */
    public Map<String, Object> testConnection(String openlistUrl, String openlistUsername, String openlistPassword) {
        // Every path, including exceptions, ends with success and message set; token is added only
        // on success, so callers read it only after checking success.
        Map<String, Object> result = new HashMap<>();
        
        // Any failure, from an unreachable host to a body without code or data, is caught below
        // and reported as success=false instead of being thrown.
        try {
            // 调用 OpenList 登录 API
            String url = openlistUrl + "/api/auth/login";
            
            // Credentials are sent as a JSON object with username and password keys.
            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put("username", openlistUsername);
            requestBody.put("password", openlistPassword);
            
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            
            HttpEntity<Map<String, Object>> entity = new HttpEntity<>(requestBody, headers);
            
            // Under the default error handler, 4xx and 5xx statuses throw and land in the catch
            // block, so only 2xx replies reach the body check.
            ResponseEntity<Map> response = restTemplate.postForEntity(url, entity, Map.class);
            
            Map<String, Object> body = response.getBody();
            
            // Login success is judged by the code field inside the JSON body, not the HTTP status;
            // a missing code fails the Integer unboxing and is reported through the catch block.
            if (body != null && (Integer) body.get("code") == 200) {
                // 登录成功
                Map<String, Object> data = (Map<String, Object>) body.get("data");
                // The token sits under data.token; a missing data object throws here and also ends
                // up as an exception result.
                String token = (String) data.get("token");
                
                result.put("success", true);
                result.put("message", "连接成功");
                result.put("token", token);
                
                log.info("OpenList 连接测试成功: {}", openlistUrl);
            } else {
                // 登录失败
                result.put("success", false);
                // The server's own message is appended when a body exists, e.g. code 400 with
                // message "bad password" gives 连接失败：bad password.
                result.put("message", "连接失败：" + (body != null ? body.get("message") : "未知错误"));
                
                log.warn("OpenList 连接测试失败: {}", openlistUrl);
            }
            
        } catch (Exception e) {
            result.put("success", false);
            // The exception text becomes the caller-facing message, so HTTP errors and parse
            // failures both read as 连接异常：...
            result.put("message", "连接异常：" + e.getMessage());
            
            log.error("OpenList 连接测试异常: {}", openlistUrl, e);
        }
        
        return result;
    }

    /**
     * 绑定 OpenList 连接
     *
     * @param userId 用户 ID
     * @param openlistUrl OpenList URL
     * @param openlistUsername OpenList 用户名
     * @param openlistPassword OpenList 密码
     * @return 绑定结果
     */
    public Map<String, Object> bindConnection(Long userId, String openlistUrl, String openlistUsername, String openlistPassword) {
        // Credentials are checked against the server before anything is saved, so a failed login
        // leaves any stored binding untouched.
        Map<String, Object> result = new HashMap<>();
        
        // 先测试连接
        Map<String, Object> testResult = testConnection(openlistUrl, openlistUsername, openlistPassword);
        
        // On failure the login test's message is passed through unchanged.
        if (!(Boolean) testResult.get("success")) {
            result.put("success", false);
            result.put("message", testResult.get("message"));
            return result;
        }
        
        // 保存配置
        UserOpenlist entity = new UserOpenlist(userId, openlistUrl, openlistUsername, openlistPassword);
        // The config is saved, then the token from the same login is stored, so a freshly bound
        // user can make calls without a second login.
        userOpenlistRepository.saveOrUpdateConfig(entity);
        
        // 保存 token（24 小时有效期）
        String token = (String) testResult.get("token");
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day from now; the int product fits well below
        // Integer.MAX_VALUE before it is added to the long.
        long expireTime = System.currentTimeMillis() + 24 * 60 * 60 * 1000;
        userOpenlistRepository.updateToken(userId, token, expireTime);
        
        result.put("success", true);
        result.put("message", "绑定成功");
        
        log.info("用户 {} 绑定 OpenList 成功: {}", userId, openlistUrl);
        
        return result;
    }

    /**
     * 获取用户的 OpenList 配置
     *
     * @param userId 用户 ID
     * @return OpenList 配置，未绑定返回 null
     */
    public UserOpenlist getUserOpenlist(Long userId) {
        // Returns the repository record as is; the other methods treat null as not bound.
        return userOpenlistRepository.findByUserId(userId);
    }
    
    /**
     * 获取用户的 OpenList 信息（包含用户名）
     * 用于显示 OpenList 绑定状态和用户名
     *
     * @param userId 用户 ID
     * @return OpenList 信息
     */
    public Map<String, Object> getUserOpenlistInfo(Long userId) {
        return userOpenlistRepository.findInfoByUserId(userId);
    }

    /**
     * 解绑 OpenList
     *
     * @param userId 用户 ID
     * @return 解绑结果
     */
    public Map<String, Object> unbindConnection(Long userId) {
        // The result rests only on whether the repository reports a removed record, so unbinding
        // twice gives success and then the not-found failure.
        Map<String, Object> result = new HashMap<>();
        
        boolean deleted = userOpenlistRepository.unbind(userId);
        
        if (deleted) {
            result.put("success", true);
            result.put("message", "解绑成功");
            
            log.info("用户 {} 解绑 OpenList 成功", userId);
        } else {
            result.put("success", false);
            result.put("message", "解绑失败：未找到绑定记录");
            
            log.warn("用户 {} 解绑 OpenList 失败：未找到绑定记录", userId);
        }
        
        return result;
    }

    /**
     * 强制刷新并验证 Token
     * 手动触发刷新 Token，验证成功后更新数据库
     *
     * @param userId 用户 ID
     * @return 是否刷新成功
     */
    public boolean refreshAndVerifyToken(Long userId) {
        // Unlike refreshToken and getValidToken, this method reports every failure as false
        // instead of throwing.
        UserOpenlist config = getUserOpenlist(userId);
        
        if (config == null) {
            log.warn("用户 {} 未绑定 OpenList，无法刷新 Token", userId);
            return false;
        }
        
        log.info("用户 {} 开始强制刷新并验证 OpenList Token", userId);
        
        // 调用测试连接来验证并获取新 token
        Map<String, Object> testResult = testConnection(
                config.getOpenlistUrl(),
                config.getOpenlistUsername(),
                config.getOpenlistPassword()
        );
        
        // testConnection always sets success, so this unboxing always has a value.
        boolean success = (Boolean) testResult.get("success");
        
        // A successful login whose data carried no token counts as failure here, and nothing is
        // written.
        if (success && testResult.get("token") != null) {
            // 刷新成功，更新数据库
            String newToken = (String) testResult.get("token");
            long expireTime = System.currentTimeMillis() + 24 * 60 * 60 * 1000;
            // The stored token is replaced outright and its expiry restarts at 24 hours from this
            // login.
            userOpenlistRepository.updateToken(userId, newToken, expireTime);
            
            log.info("用户 {} 的 OpenList Token 已强制刷新并验证成功", userId);
            return true;
        } else {
            // 刷新失败
            log.warn("用户 {} 的 OpenList Token 刷新失败: {}", userId, testResult.get("message"));
            return false;
        }
    }

    /**
     * 获取有效 Token（自动刷新）
     * token 过期时自动重新登录
     *
     * @param userId 用户 ID
     * @return Token
     */
    private String getValidToken(Long userId) {
        // Called at the start of every postWithRetry; it logs in only when the record's own
        // validity check fails, so most calls reuse the cached token.
        UserOpenlist config = getUserOpenlist(userId);
        
        if (config == null) {
            // An unbound user has no URL or credentials, so this throws instead of returning null.
            throw new RuntimeException("用户未绑定 OpenList");
        }
        
        // 检查 token 是否有效
        if (config.isTokenValid()) {
            return config.getToken();
        }
        
        // Token 过期，重新登录
        log.info("用户 {} 的 OpenList Token 已过期，自动刷新", userId);
        
        // The stored credentials are replayed through the same login path used by binding.
        Map<String, Object> testResult = testConnection(
                config.getOpenlistUrl(),
                config.getOpenlistUsername(),
                config.getOpenlistPassword()
        );
        
        if (!(Boolean) testResult.get("success")) {
            // A failed login throws here, which aborts the request that needed the token.
            throw new RuntimeException("OpenList Token 刷新失败：" + testResult.get("message"));
        }
        
        // 更新 token
        String token = (String) testResult.get("token");
        long expireTime = System.currentTimeMillis() + 24 * 60 * 60 * 1000;
        // The new token and a fresh 24-hour expiry are written back so later calls reuse it.
        userOpenlistRepository.updateToken(userId, token, expireTime);
        
        return token;
    }

    /**
     * 检查响应是否表示 Token 已失效
     *
     * @param response API 响应
     * @return true 表示 Token 已失效
     */
    private boolean isTokenInvalidated(Map<String, Object> response) {
        // A null body counts as not invalidated, so an empty response is returned to the caller
        // without a retry.
        if (response == null) {
            return false;
        }
        
        Object code = response.get("code");
        Object message = response.get("message");
        
        // 记录检查日志
        log.info("检查 Token 失效: code={}, message={}", code, message);
        
        // 支持数字和字符串类型的 code
        int codeValue = 0;
        // code may arrive as a JSON number or a string: 401 and "401" both give 401, "abc" or a
        // boolean returns false at once, and a missing code leaves 0, which never matches.
        if (code instanceof Number) {
            codeValue = ((Number) code).intValue();
        } else if (code instanceof String) {
            try {
                codeValue = Integer.parseInt((String) code);
            } catch (NumberFormatException e) {
                log.warn("无法解析 code 值: {}", code);
                return false;
            }
        } else if (code != null) {
            log.warn("未知的 code 类型: {}, 值: {}", code.getClass().getName(), code);
            return false;
        }
        
        // 检查是否为 Token 失效
        // 需要同时满足：code=401 且消息包含 "token is invalidated"
        boolean isInvalidated = (codeValue == 401) && 
                                 message != null && 
                                 message.toString().toLowerCase().contains("token is invalidated");
        
        // Both conditions must hold: a 401 whose message lacks "token is invalidated" (compared in
        // lower case) is treated as an ordinary reply and returned.
        if (isInvalidated) {
            log.info("检测到 Token 失效: code={}, message={}", code, message);
        }
        
        return isInvalidated;
    }

    /**
     * 带自动重试的 API 请求执行
     * 在遇到 HTTP 401 或响应体 code=401 请求失败时，自动刷新 token 并重试（最多重试 1 次）
     *
     * @param userId 用户 ID
     * @param url API URL
     * @param requestBody 请求体
     * @return 响应 Map
     */
    private Map<String, Object> postWithRetry(Long userId, String url, Map<String, Object> requestBody) {
        // The token is used as the whole Authorization header value, with no scheme prefix;
        // getValidToken may itself log in first if the stored token has expired.
        String token = getValidToken(userId);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("Authorization", token);
        
        HttpEntity<Map<String, Object>> entity = new HttpEntity<>(requestBody, headers);
        
        // Stays null when the server sends an empty body; that null passes both invalidation
        // checks and is returned.
        Map<String, Object> result = null;
        
        // 第一次尝试
        try {
            // First attempt: a 4xx is sorted by status below, while any other failure (5xx, I/O,
            // parsing) goes to the general catch and is wrapped.
            ResponseEntity<Map> response = restTemplate.postForEntity(url, entity, Map.class);
            result = response.getBody();
        } catch (HttpClientErrorException e) {
            // HTTP 4xx 错误
            log.warn("用户 {} 请求 OpenList API 失败: HTTP {} - {}", userId, e.getStatusCode(), e.getMessage());
            
            // Only HTTP 401 leads to a retry; any other 4xx is wrapped and thrown at once.
            if (e.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                // HTTP 401：Token 失效
                log.info("用户 {} 的 OpenList Token 失效（HTTP 401），强制刷新并重试", userId);
                
                // refreshToken logs in without looking at the stored expiry, since the server has
                // just rejected a token that getValidToken accepted.
                token = refreshToken(userId);
                headers.set("Authorization", token);
                // The entity is rebuilt so the retry carries the new token; the request body is
                // reused.
                entity = new HttpEntity<>(requestBody, headers);
                
                // 重试一次
                try {
                    ResponseEntity<Map> retryResponse = restTemplate.postForEntity(url, entity, Map.class);
                    result = retryResponse.getBody();
                    log.info("用户 {} Token 刷新后重试成功", userId);
                } catch (Exception retryEx) {
                    log.error("用户 {} Token 刷新后重试仍然失败", userId, retryEx);
                    // A second failure of any kind is wrapped and thrown; there is no further
                    // retry.
                    throw new RuntimeException("OpenList API 调用失败（重试后）: " + retryEx.getMessage(), retryEx);
                }
            } else {
                // 其他 HTTP 错误，不重试
                throw new RuntimeException("OpenList API 调用失败: HTTP " + e.getStatusCode() + " - " + e.getMessage(), e);
            }
        } catch (Exception e) {
            // Exceptions thrown inside the catch block above skip this clause, since sibling catch
            // clauses cover only the try body; only non-4xx failures of the first attempt arrive
            // here.
            log.error("用户 {} 请求 OpenList API 异常", userId, e);
            throw new RuntimeException("OpenList API 调用异常: " + e.getMessage(), e);
        }
        
        // 检查响应体是否表示 Token 失效（code=401）
        if (isTokenInvalidated(result)) {
            // The server can also reject a token with a 2xx reply whose body has code 401; this
            // path repeats the HTTP 401 retry and also rechecks the retried body.
            log.info("用户 {} 的 OpenList Token 失效（响应体 code=401），强制刷新并重试", userId);
            
            // 强制刷新 Token
            token = refreshToken(userId);
            
            log.info("用户 {} 新 Token: {}", userId, token != null ? token.substring(0, Math.min(20, token.length())) + "..." : "null");
            
            headers.set("Authorization", token);
            entity = new HttpEntity<>(requestBody, headers);
            
            // 重试一次
            try {
                ResponseEntity<Map> retryResponse = restTemplate.postForEntity(url, entity, Map.class);
                result = retryResponse.getBody();
                
                // 验证刷新后的响应
                if (isTokenInvalidated(result)) {
                    // Rejection right after a fresh login means the new token failed too, so this
                    // throws instead of looping.
                    log.error("用户 {} Token 刷新后重试仍然返回 code=401，新 Token 无效！", userId);
                    throw new RuntimeException("OpenList Token 刷新后仍然失效，请检查用户名和密码是否正确");
                }
                
                log.info("用户 {} Token 刷新后重试成功", userId);
            } catch (HttpClientErrorException e) {
                log.error("用户 {} Token 刷新后重试 HTTP 错误: {}", userId, e.getStatusCode(), e);
                throw new RuntimeException("OpenList API 调用失败（重试后）: HTTP " + e.getStatusCode() + " - " + e.getMessage(), e);
            } catch (Exception retryEx) {
                // The RuntimeException from the recheck above also lands here and is wrapped
                // again, so its text follows the 重试后 prefix.
                log.error("用户 {} Token 刷新后重试仍然失败", userId, retryEx);
                throw new RuntimeException("OpenList API 调用失败（重试后）: " + retryEx.getMessage(), retryEx);
            }
        }
        
        // 如果响应体仍然是 code=401，说明重试失败，需要检查用户名密码
        if (isTokenInvalidated(result)) {
            log.error("用户 {} 经过多次重试后仍然返回 Token 失效，请检查 OpenList 用户名和密码", userId);
            throw new RuntimeException("OpenList Token 持续失效，请检查用户名和密码是否正确，或 OpenList 服务是否正常运行");
        }
        
        // Returns the raw body; the file operations pass it straight on, while listAll and
        // getStorageList check its code themselves.
        return result;
    }
    
    /**
     * 强制刷新 Token（用于 Token 失效时）
     * 与 refreshAndVerifyToken 的区别：refreshAndVerifyToken 用于手动触发，refreshToken 用于内部调用
     */
    private String refreshToken(Long userId) {
        // Repeats the login-and-store steps of getValidToken without the expiry check, and throws
        // on failure where refreshAndVerifyToken returns false.
        UserOpenlist config = getUserOpenlist(userId);
        
        if (config == null) {
            throw new RuntimeException("用户未绑定 OpenList");
        }
        
        log.info("用户 {} 强制刷新 OpenList Token", userId);
        
        // 调用测试连接来获取新 token
        Map<String, Object> testResult = testConnection(
                config.getOpenlistUrl(),
                config.getOpenlistUsername(),
                config.getOpenlistPassword()
        );
        
        if (!(Boolean) testResult.get("success")) {
            throw new RuntimeException("OpenList Token 刷新失败：" + testResult.get("message"));
        }
        
        // 更新 token
        String token = (String) testResult.get("token");
        long expireTime = System.currentTimeMillis() + 24 * 60 * 60 * 1000;
        userOpenlistRepository.updateToken(userId, token, expireTime);
        
        return token;
    }

    /**
     * 列出目录
     *
     * @param userId 用户 ID
     * @param path 目录路径
     * @param page 页码
     * @param perPage 每页条数
     * @return 目录内容
     */
    public Map<String, Object> listFiles(Long userId, String path, int page, int perPage) {
        // The record is read here only for the base URL; postWithRetry reads it again to get the
        // token.
        UserOpenlist config = getUserOpenlist(userId);
        
        if (config == null) {
            throw new RuntimeException("用户未绑定 OpenList");
        }
        
        String url = config.getOpenlistUrl() + "/api/fs/list";
        
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("path", path);
        requestBody.put("page", page);
        requestBody.put("per_page", perPage);
        // refresh is sent as false explicitly here, while listAll leaves the key out.
        requestBody.put("refresh", false);
        
        // The reply is returned with its code unchecked, so callers must inspect code and message.
        return postWithRetry(userId, url, requestBody);
    }

    /**
     * 获取文件详情
     *
     * @param userId 用户 ID
     * @param path 文件路径
     * @return 文件详情
     */
    public Map<String, Object> getFileDetail(Long userId, String path) {
        UserOpenlist config = getUserOpenlist(userId);
        
        if (config == null) {
            throw new RuntimeException("用户未绑定 OpenList");
        }
        
        // Same pattern as listFiles: a one-key body with path, sent through the retrying POST.
        String url = config.getOpenlistUrl() + "/api/fs/get";
        
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("path", path);
        
        return postWithRetry(userId, url, requestBody);
    }

    /**
     * 创建文件夹
     *
     * @param userId 用户 ID
     * @param path 文件夹路径
     * @return 创建结果
     */
    public Map<String, Object> createFolder(Long userId, String path) {
        UserOpenlist config = getUserOpenlist(userId);
        
        if (config == null) {
            throw new RuntimeException("用户未绑定 OpenList");
        }
        
        String url = config.getOpenlistUrl() + "/api/fs/mkdir";
        
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("path", path);
        
        return postWithRetry(userId, url, requestBody);
    }

    /**
     * 删除文件或文件夹
     *
     * @param userId 用户 ID
     * @param path 所在目录路径
     * @param names 要删除的文件或文件夹名称
     * @return 删除结果
     */
    public Map<String, Object> deleteFiles(Long userId, String path, String[] names) {
        UserOpenlist config = getUserOpenlist(userId);
        
        if (config == null) {
            throw new RuntimeException("用户未绑定 OpenList");
        }
        
        String url = config.getOpenlistUrl() + "/api/fs/remove";
        
        Map<String, Object> requestBody = new HashMap<>();
        // path is sent as dir and names as a JSON array; per the parameter docs, path is the
        // containing directory and names are entries inside it, not full paths.
        requestBody.put("dir", path);
        requestBody.put("names", names);
        
        return postWithRetry(userId, url, requestBody);
    }

    /**
     * 获取用户的 OpenList Base URL
     *
     * @param userId 用户 ID
     * @return Base URL
     */
    public String getUserBaseUrl(Long userId) {
        UserOpenlist config = getUserOpenlist(userId);
        // Returns null for an unbound user instead of throwing, unlike the file operations.
        return config != null ? config.getOpenlistUrl() : null;
    }
    
    /**
     * 获取 OpenList 存储列表
     * 需要管理员权限
     *
     * @param userId 用户 ID
     * @return 存储列表
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getStorageList(Long userId) {
        UserOpenlist config = getUserOpenlist(userId);
        
        if (config == null) {
            throw new RuntimeException("用户未绑定 OpenList");
        }
        
        // Sent with an empty JSON body; any non-200 code in the reply, for example from an account
        // without admin rights, becomes an exception below.
        String url = config.getOpenlistUrl() + "/api/admin/storage/list";
        log.info("用户 {} 尝试获取存储列表（需要管理员权限），URL: {}", userId, url);
        
        Map<String, Object> requestBody = new HashMap<>();
        
        Map<String, Object> result = postWithRetry(userId, url, requestBody);
        
        log.info("用户 {} 存储列表 API 响应: {}", userId, result);
        
        // postWithRetry returns null for an empty body, so that is rejected first.
        if (result == null) {
            throw new RuntimeException("存储列表 API 响应为 null");
        }
        
        Object codeObj = result.get("code");
        // A missing code maps to -1 so the error message still shows a number; a code that is not
        // an Integer fails the cast.
        int code = codeObj != null ? (Integer) codeObj : -1;
        
        if (code != 200) {
            String message = result.get("message") != null ? result.get("message").toString() : "未知错误";
            throw new RuntimeException("存储列表 API 返回错误: code=" + code + ", message=" + message);
        }
        
        Object dataObj = result.get("data");
        
        log.info("用户 {} 存储列表 data 类型: {}, 内容: {}", userId, 
                dataObj != null ? dataObj.getClass().getSimpleName() : "null",
                dataObj != null ? dataObj.toString() : "null");
        
        if (dataObj == null) {
            throw new RuntimeException("存储列表 data 为空");
        }
        
        // 直接返回 data 字段（存储列表）
        List<Map<String, Object>> storages = (List<Map<String, Object>>) dataObj;
        // data must itself be a JSON array of storage objects; a JSON object there fails the List
        // cast in the line above.
        log.info("用户 {} 共有 {} 个存储驱动器", userId, storages.size());
        
        // 打印每个存储的详细信息
        for (int i = 0; i < storages.size(); i++) {
            Map<String, Object> storage = storages.get(i);
            log.info("存储 {}: id={}, mount_path={}, driver={}, status={}", 
                    i, 
                    storage.get("id"), 
                    storage.get("mount_path"),
                    storage.get("driver"),
                    storage.get("status"));
        }
        
        return storages;
    }
    
    /**
     * 列出指定路径下的所有文件和文件夹（处理分页）
     *
     * @param userId 用户 ID
     * @param path 目录路径
     * @return 所有文件和文件夹列表
     */
    public List<Map<String, Object>> listAll(Long userId, String path) {
        // Fetches pages of 100 until the collected count reaches the server's total or a page
        // comes back empty, and returns every item in one list.
        UserOpenlist config = getUserOpenlist(userId);
        
        if (config == null) {
            throw new RuntimeException("用户未绑定 OpenList");
        }
        
        String url = config.getOpenlistUrl() + "/api/fs/list";
        
        List<Map<String, Object>> allContent = new ArrayList<>();
        int page = 1;
        // Fixed page size: with total 250 the loop asks for pages 1, 2 and 3 and stops because 3 *
        // 100 = 300 >= 250.
        int perPage = 100;
        
        while (true) {
            // A fresh body is built for each page, without the refresh key that listFiles sends.
            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put("path", path);
            requestBody.put("page", page);
            requestBody.put("per_page", perPage);
            
            log.info("用户 {} 请求列出路径 {} 第 {} 页，参数: {}", userId, path, page, requestBody);
            
            // 使用 postWithRetry 方法，它会自动处理 Token 刷新
            Map<String, Object> result = postWithRetry(userId, url, requestBody);
            
            // Each page goes through postWithRetry, so a token that lapses partway through the
            // listing is renewed for that page.
            if (result == null) {
                throw new RuntimeException("列出路径 " + path + " 失败: API 响应为 null");
            }
            
            Object codeObj = result.get("code");
            int code = codeObj != null ? (Integer) codeObj : -1;
            
            if (code != 200) {
                String message = result.get("message") != null ? result.get("message").toString() : "未知错误";
                throw new RuntimeException("列出路径 " + path + " 失败: code=" + code + ", message=" + message);
            }
            
            Object dataObj = result.get("data");
            
            log.info("用户 {} 路径 {} 第 {} 页响应 data 类型: {}, 内容: {}", userId, path, page,
                    dataObj != null ? dataObj.getClass().getSimpleName() : "null",
                    dataObj != null ? dataObj.toString().substring(0, Math.min(500, dataObj.toString().length())) : "null");
            
            if (dataObj == null) {
                throw new RuntimeException("列出路径 " + path + " 失败: data 为 null");
            }
            
            Map<String, Object> data = (Map<String, Object>) dataObj;
            List<Map<String, Object>> items = (List<Map<String, Object>>) data.get("content");
            
            // An empty or missing content list ends the loop; this covers an empty directory on
            // page 1 and stops at a page past the end.
            if (items == null || items.isEmpty()) {
                log.info("用户 {} 路径 {} 第 {} 页 content 为空（目录可能为空）", userId, path, page);
                break;
            }
            
            allContent.addAll(items);
            
            // A missing total defaults to 0, so the loop stops after the first page whatever its
            // size.
            int total = (Integer) data.getOrDefault("total", 0);
            log.info("用户 {} 路径 {} 第 {} 页获取 {} 项，总计 {} 项", userId, path, page, items.size(), total);
            
            // page * perPage counts the items requested so far; once it reaches total, no further
            // page is fetched.
            if (page * perPage >= total) {
                break;
            }
            
            page++;
        }
        
        log.info("用户 {} 路径 {} 共获取 {} 个内容项", userId, path, allContent.size());
        // Items keep page order; an empty list means the directory had no content.
        return allContent;
    }
}
