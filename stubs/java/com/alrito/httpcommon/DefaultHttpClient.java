/*
 * Stand-in for the maker's DefaultHttpClient (a module no registry serves): sends an HttpRequest
 * through the JDK's java.net.http client and answers the response body.
 */
package com.alrito.httpcommon;

import com.alrito.common.flatobjects.http.HttpRequest;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;

public class DefaultHttpClient implements AutoCloseable {
	private final HttpClient client = HttpClient.newHttpClient();

	public String send(HttpRequest request) throws IOException, URISyntaxException {
		var builder = java.net.http.HttpRequest.newBuilder(new URI(request.getUrl()));
		if (request.getContentType() != null) {
			builder.header("Content-Type", request.getContentType());
		}
		builder.method(request.getMethod(), request.getBody() == null ? BodyPublishers.noBody()
				: BodyPublishers.ofString(request.getBody()));
		try {
			return client.send(builder.build(), BodyHandlers.ofString()).body();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException(e.getMessage());
		}
	}

	@Override
	public void close() {
		client.close();
	}
}
