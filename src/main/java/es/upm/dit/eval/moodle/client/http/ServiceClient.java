/*
 * Wraps java.net.http.HttpClient so that requests built by newRequest all use the one HTTP method
 * chosen through Builder, each with a 30-second response timeout. The client opens connections
 * with a 5-second connect timeout. execute sends a request and returns its body decoded as a
 * String, turning I/O failures and interrupts into MoodleRequestException.
 */
package es.upm.dit.eval.moodle.client.http;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.time.Duration;

import es.upm.dit.eval.moodle.client.ws.api.MoodleRequestException;

/**
 * Sends requests with one HTTP method and answers the response text.
 */
public final class ServiceClient {

	/**
	 * Bounds the whole wait for each response, unlike the connect timeout on the client, which
	 * covers only opening the connection.
	 */
	private static final Duration TIMEOUT = Duration.ofSeconds(30);

	private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
	private final HttpVerb method;

	private ServiceClient(HttpVerb method) {
		this.method = method;
	}

	public static Builder builder() {
		return new Builder();
	}

	public HttpRequest newRequest(String url) {
		// noBody still sends the configured method, so a POST client here posts with an empty
		// body.
		return HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT).method(method.name(), BodyPublishers.noBody()).build();
	}

	public HttpRequest newRequest(String url, String contentType, byte[] body) {
		return HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT).header("Content-Type", contentType)
				.method(method.name(), BodyPublishers.ofByteArray(body)).build();
	}

	/**
	 * @throws MoodleRequestException when the request can't be sent or its answer read
	 */
	public HttpResponse<String> execute(HttpRequest request) {
		try {
			return http.send(request, BodyHandlers.ofString());
		} catch (IOException e) {
			throw new MoodleRequestException("Sin respuesta de " + request.uri() + ": " + e, e);
		} catch (InterruptedException e) {
			// Catching InterruptedException clears the thread's interrupt flag; setting it again
			// lets callers further up still see that the thread was interrupted.
			Thread.currentThread().interrupt();
			throw new MoodleRequestException("Petición interrumpida: " + request.uri(), e);
		}
	}

	public static final class Builder {
		/**
		 * GET unless method is called, so builder().build() gives a GET client.
		 */
		private HttpVerb method = HttpVerb.GET;

		public Builder method(HttpVerb method) {
			this.method = method;
			return this;
		}

		public ServiceClient build() {
			return new ServiceClient(method);
		}
	}
}
