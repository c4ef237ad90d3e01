package com.teltatec.ps.cdr.pf.filters.wrappers;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Request wrapper that adds headers; an added header wins over one of the same name in the request.
 */
public class HeaderMapRequestWrapper extends HttpServletRequestWrapper {

	private final Map<String, String> headerMap = new LinkedHashMap<>();

	public HeaderMapRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	public void addHeader(String name, String value) {
		headerMap.put(name, value);
	}

	@Override
	public String getHeader(String name) {
		String value = added(name);
		return value != null ? value : super.getHeader(name);
	}

	@Override
	public Enumeration<String> getHeaders(String name) {
		String value = added(name);
		return value != null ? Collections.enumeration(Collections.singletonList(value)) : super.getHeaders(name);
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		Set<String> names = new LinkedHashSet<>(Collections.list(super.getHeaderNames()));
		names.addAll(headerMap.keySet());
		return Collections.enumeration(names);
	}

	/** Header names are matched without regard to case, as HTTP does. */
	private String added(String name) {
		for (Map.Entry<String, String> header : headerMap.entrySet()) {
			if (header.getKey().equalsIgnoreCase(name)) {
				return header.getValue();
			}
		}
		return null;
	}
}
