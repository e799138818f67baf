package telvafen;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

public class API {

    private final HttpClient client = HttpClient.newHttpClient();

    public String authenticate(String username, String password, String url) {
        try {
            HttpResponse<String> response = post(url, null, "username=" + encode(username) + "&password=" + encode(password));
            // A status other than 200 gives null, as does an I/O failure. The body is trimmed so a
            // trailing newline never ends up inside the Bearer header.
            return response.statusCode() == 200 ? response.body().trim() : null;
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Returns 1 for 200, 2 for 402, 3 for 403, and 0 for any other status or an I/O failure,
     * including interruption.
     */
    public int sendSMS(String sms, String msisdn, String url, String token) {
        try {
            int status = post(url, token, "msisdn=" + encode(msisdn) + "&message=" + encode(sms)).statusCode();
            if (status == 200) {
                return 1;
            }
            if (status == 402) {
                return 2;
            }
            return status == 403 ? 3 : 0;
        } catch (IOException ex) {
            return 0;
        }
    }

    private HttpResponse<String> post(String url, String token, String form) throws IOException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form));
        // A null token sends no Authorization header, which is how authenticate calls this.
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        try {
            return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException ex) {
            // Restores the interrupt flag, then reports the interruption as an ordinary I/O
            // failure.
            Thread.currentThread().interrupt();
            throw new IOException(ex);
        }
    }

    private static String encode(String value) {
        // A null value throws NullPointerException, and neither caller catches it.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
