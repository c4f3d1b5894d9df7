/*
 * Stand-in for the maker's HttpRequest (a module no registry serves): the request that
 * com.alrito.httpcommon.DefaultHttpClient sends, built fluently as its callers do.
 */
package com.alrito.common.flatobjects.http;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class HttpRequest {
	private String url;
	private String method = "GET";
	private String contentType;
	private final Map<String, String> jsonBody = new LinkedHashMap<>();

	public HttpRequest url(String url) {
		this.url = url;
		return this;
	}

	public HttpRequest get() {
		method = "GET";
		return this;
	}

	public HttpRequest contentTypeJsonUTF8() {
		contentType = "application/json; charset=UTF-8";
		return this;
	}

	public HttpRequest addJsonBodyPart(String name, String value) {
		jsonBody.put(name, value);
		return this;
	}

	public String getUrl() {
		return url;
	}

	public String getMethod() {
		return method;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * The body parts as one JSON object of strings, or null when none was added.
	 */
	public String getBody() {
		if (jsonBody.isEmpty()) {
			return null;
		}
		return jsonBody.entrySet().stream().map(e -> quote(e.getKey()) + ":" + quote(e.getValue()))
				.collect(Collectors.joining(",", "{", "}"));
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
