/*
 * Stand-in for the cn.ps1.aolai framework (not served to this project): written from its callers.
 */
package cn.ps1.aolai.service;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * HTTP calls to outside servers: the answer's text, or null when the call fails.
 */
@Service
public class HttpsService {

    private static Logger log = LoggerFactory.getLogger(HttpsService.class);

    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    public String httpsGet(String url) {
        return send(HttpRequest.newBuilder(URI.create(url)).GET());
    }

    public String httpsPost(String url, String json) {
        return send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)));
    }

    private String send(HttpRequest.Builder builder) {
        try {
            HttpResponse<String> res = client.send(builder.timeout(Duration.ofSeconds(10)).build(),
                    HttpResponse.BodyHandlers.ofString());
            return res.statusCode() == 200 ? res.body() : null;
        } catch (IOException e) {
            log.error("https...{}", e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }
}
