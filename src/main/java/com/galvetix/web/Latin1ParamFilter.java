package com.galvetix.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Has the container decode parameters as ISO-8859-1, which ParamUtil re-decodes into the
 * request encoding: the form body through setCharacterEncoding, the query string through
 * Jetty's request attribute (Jetty 9.4 decodes it as UTF-8 otherwise).
 */
public class Latin1ParamFilter implements Filter {
	public void init(FilterConfig config) {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		request.setCharacterEncoding("ISO-8859-1");
		request.setAttribute("org.eclipse.jetty.server.Request.queryEncoding", "ISO-8859-1");
		chain.doFilter(request, response);
	}

	public void destroy() {
	}
}
