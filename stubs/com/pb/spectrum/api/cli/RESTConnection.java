// Stand-in for the host CLI's API: the REST connection that its plug-in commands send requests through.
package com.pb.spectrum.api.cli;

import jakarta.ws.rs.core.MediaType;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * Sends requests to the base URL joined with the path and returns the reply body, whatever its
 * status.
 */
public class RESTConnection {
	private static final HttpClient client = HttpClient.newHttpClient();
	private final String baseUrl;

	public RESTConnection(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String get(String url, MediaType accept) throws IOException, InterruptedException {
		return send(request(url).header("Accept", header(accept)).GET());
	}

	public String post(String url, String body, MediaType contentType, MediaType accept) throws IOException, InterruptedException {
		return send(request(url).header("Accept", header(accept)).header("Content-Type", header(contentType))
				.POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)));
	}

	public String delete(String url) throws IOException, InterruptedException {
		return send(request(url).DELETE());
	}

	private HttpRequest.Builder request(String url) {
		return HttpRequest.newBuilder(URI.create(baseUrl + url));
	}

	private String send(HttpRequest.Builder request) throws IOException, InterruptedException {
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
	}

	/** MediaType.toString() needs a JAX-RS runtime, so the header is made here. */
	private static String header(MediaType type) {
		String charset = type.getParameters().get(MediaType.CHARSET_PARAMETER);
		return type.getType() + "/" + type.getSubtype() + (charset != null ? ";charset=" + charset : "");
	}
}
