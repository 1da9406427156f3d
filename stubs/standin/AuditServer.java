package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import com.sun.net.httpserver.Headers;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the audit server: takes the app's POST of audit records, checks its token header
 * against the token it was started with (401 otherwise) and that the body is a JSON array of
 * records (400 otherwise), keeps them and answers 201; started broken, it answers 500.
 */
public class AuditServer extends StandInServer {
    public final List<JsonElement> records = new CopyOnWriteArrayList<>();
    private final String token;
    private final boolean broken;

    public AuditServer(String token, boolean broken) throws IOException {
        super("/audit");
        this.token = token;
        this.broken = broken;
    }

    @Override
    protected int answer(Headers headers, String body) {
        if (broken) {
            return 500;
        }
        if (!token.equals(headers.getFirst("token"))) {
            return 401;
        }
        JsonElement sent;
        try {
            sent = JsonParser.parseString(body);
        } catch (RuntimeException e) {
            return 400;
        }
        if (!sent.isJsonArray()) {
            return 400;
        }
        for (JsonElement record : sent.getAsJsonArray()) {
            if (!record.isJsonObject() || !record.getAsJsonObject().has("Tool")) {
                return 400;
            }
        }
        sent.getAsJsonArray().forEach(records::add);
        return 201;
    }
}
