/*
 * Records login attempts and reads them back for throttling and for a paged, filtered log view.
 * insert stamps each row with the current time, countRecentFailures counts failed rows for one
 * username in a trailing time window, and queryLoginLogs applies only the filters that are
 * supplied and returns the page with its total. The list rows are renamed into view-oriented keys.
 */
package com.prinemex.common.dal.repository;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.prinemex.common.dal.dataobject.LoginLogDO;
import com.prinemex.common.dal.mapper.LoginLogMapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * 登录日志表 Repository。
 */
@Repository
public class LoginLogRepository extends ServiceImpl<LoginLogMapper, LoginLogDO> {

    // ==================== 增 ====================

    public int insert(Long userId, String loginUsername, String loginIp, String loginResult,
                      String failReason, String userAgent) {
        // The login time is taken from the server clock at insert, not from the caller, and the
        // method returns 1 whatever save reports.
        LoginLogDO log = new LoginLogDO();
        log.setUserId(userId);
        log.setLoginUsername(loginUsername);
        log.setLoginIp(loginIp);
        log.setLoginResult(loginResult);
        log.setFailReason(failReason);
        log.setUserAgent(userAgent);
        log.setLoginTime(LocalDateTime.now());
        save(log);
        return 1;
    }

    // ==================== 查 ====================

    public int countRecentFailures(String loginUsername, int minutes) {
        // With minutes 15 the window starts 15 minutes before now, and only rows whose result is
        // exactly "fail" for that exact username are counted.
        LocalDateTime since = LocalDateTime.now().minusMinutes(minutes);
        return (int) count(new LambdaQueryWrapper<LoginLogDO>()
                .eq(LoginLogDO::getLoginUsername, loginUsername)
                .eq(LoginLogDO::getLoginResult, "fail")
                .ge(LoginLogDO::getLoginTime, since));
    }

    public Map<String, Object> queryLoginLogs(String loginUsername, String loginResult,
                                               String startDate, String endDate,
                                               Long userId, int pageNo, int pageSize) {
        Page<LoginLogDO> page = new Page<>(pageNo, pageSize);

        // Each filter is added only when its argument is non-null and non-blank, so passing all
        // nulls lists every login newest first.
        LambdaQueryWrapper<LoginLogDO> wrapper = new LambdaQueryWrapper<>();
        if (userId != null) {
            wrapper.eq(LoginLogDO::getUserId, userId);
        }
        if (loginUsername != null && !loginUsername.isBlank()) {
            // like matches a substring of the username, unlike the exact match in
            // countRecentFailures.
            wrapper.like(LoginLogDO::getLoginUsername, loginUsername);
        }
        if (loginResult != null && !loginResult.isBlank()) {
            wrapper.eq(LoginLogDO::getLoginResult, loginResult);
        }
        if (startDate != null && !startDate.isBlank()) {
            // The dates are expected as date-only text; appending the start and end of day makes
            // both bounds inclusive, so the same startDate and endDate cover that whole day.
            wrapper.ge(LoginLogDO::getLoginTime, startDate + " 00:00:00");
        }
        if (endDate != null && !endDate.isBlank()) {
            wrapper.le(LoginLogDO::getLoginTime, endDate + " 23:59:59");
        }
        wrapper.orderByDesc(LoginLogDO::getLoginTime);

        Page<LoginLogDO> result = page(page, wrapper);

        List<Map<String, Object>> list = new ArrayList<>();
        for (LoginLogDO log : result.getRecords()) {
            list.add(toMap(log));
        }

        Map<String, Object> map = new LinkedHashMap<>();
        // total comes from the paged query and counts all matching rows, not just the ones on this
        // page.
        map.put("total", result.getTotal());
        map.put("list", list);
        return map;
    }

    // ==================== 内部转换 ====================

    private Map<String, Object> toMap(LoginLogDO l) {
        // Keys are renamed for output: loginUsername becomes username, loginIp becomes ipAddress
        // and loginResult becomes status.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", l.getId());
        m.put("userId", l.getUserId());
        m.put("username", l.getLoginUsername());
        m.put("ipAddress", l.getLoginIp());
        m.put("userAgent", l.getUserAgent());
        m.put("status", l.getLoginResult());
        m.put("failReason", l.getFailReason());
        m.put("loginTime", l.getLoginTime() != null ? l.getLoginTime().toString() : null);
        return m;
    }
}
