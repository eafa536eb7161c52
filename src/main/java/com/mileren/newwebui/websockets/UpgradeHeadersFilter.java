package com.mileren.newwebui.websockets;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Drops headers set without a value. During the websocket handshake of /ui-events, Jetty 9.4 hands
 * Atmosphere's response wrapper every header name of the answer, and the wrapper sets each one it
 * does not hold itself to an empty value: without this filter the answer carries a second, empty
 * Upgrade header, which websocket clients reject.
 */
public class UpgradeHeadersFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        chain.doFilter(request, new HttpServletResponseWrapper((HttpServletResponse) response) {
            @Override
            public void setHeader(String name, String value) {
                if (value != null && !value.isEmpty()) {
                    super.setHeader(name, value);
                }
            }
        });
    }

    @Override
    public void destroy() {
    }
}
