/*
 * Rejects an HTTP request unless it carries an API key, a millisecond timestamp within five
 * minutes of server time, and a SHA-256 signature over the dataX parameter, the timestamp and that
 * key's secret. doFilter hands the checks to validateSecurityHeaders. On any failure that method
 * writes the status and message itself, so doFilter returns without calling the rest of the chain.
 * The key-to-secret map passed to the constructor is the only place secrets are looked up.
 */
package cn.belrilia.extend.wcsp.filter;

import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;

@Order(1) // 设置较高优先级
public class WcspSecurityFilter implements Filter {

    /**
     * API key to secret; a key missing from the map, or mapped to a blank value, gets 401.
     */
    private Map<String, String> keySecret;

    public WcspSecurityFilter(Map<String, String> keySecret) {
        this.keySecret = keySecret;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        // False means the error response is already written, so the chain must not continue.
        if (!validateSecurityHeaders(httpRequest, httpResponse)) {
            return;
        }

        chain.doFilter(request, response);
    }

    private boolean validateSecurityHeaders(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String apiKey = request.getHeader("X-API-Key");
        String timestamp = request.getHeader("X-Timestamp");
        String signature = request.getHeader("X-Signature");
        String data = request.getParameter("dataX");

        // All four values must be non-blank; dataX is read with getParameter, not from a header.
        if (StrUtil.isBlank(apiKey) || StrUtil.isBlank(timestamp) || StrUtil.isBlank(signature)|| StrUtil.isBlank(data)) {
            response.setStatus(HttpStatus.BAD_REQUEST.value());
            response.getWriter().write("缺少必要的安全验证参数");
            return false;
        }

        // 验证时间戳
        try {
            long requestTime = Long.parseLong(timestamp);
            long currentTime = System.currentTimeMillis();
            // The check works in both directions: request 1000000 against current 1400000 gives
            // 400000, over 300000, so it is rejected, and so is a timestamp that far in the
            // future.
            if (Math.abs(currentTime - requestTime) > 300000) { // 5分钟容差
                response.setStatus(HttpStatus.BAD_REQUEST.value());
                response.getWriter().write("请求已过期");
                return false;
            }
        } catch (NumberFormatException e) {
            response.setStatus(HttpStatus.BAD_REQUEST.value());
            response.getWriter().write("时间戳格式错误");
            return false;
        }

        // 获取对应的secretKey
        String secretKey = getSecretKeyByApiKey(apiKey);
        if (StrUtil.isBlank(secretKey)) {
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
            response.getWriter().write("无效的API Key");
            return false;
        }

        // 验证签名
        String expectedSignature = SecureUtil.sha256(data + timestamp + secretKey);
        // The plain hash of data, timestamp and secret joined in that order is compared with
        // equals, so case matters: data "abc", timestamp "123", secret "s" hashes "abc123s".
        if (!expectedSignature.equals(signature)) {
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
            response.getWriter().write("签名验证失败");
            return false;
        }

        return true;
    }

    private String getSecretKeyByApiKey(String apiKey) {
        return keySecret.get(apiKey);
    }
}
