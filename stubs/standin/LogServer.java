package standin;

import com.sun.net.httpserver.Headers;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the log server that takes error reports: checks the POST's Authorization
 * ("Token ...") and LogId headers (401 and 400 otherwise), keeps the text and answers with the
 * status it was started with (201 when it works), after a delay when it is made slow.
 */
public class LogServer extends StandInServer {
    public final List<String> reports = new CopyOnWriteArrayList<>();
    private final int status;
    public volatile long answerDelayMillis;

    public LogServer(int status) throws IOException {
        super("/log_upload");
        this.status = status;
    }

    @Override
    protected int answer(Headers headers, String body) {
        String authorization = headers.getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Token ")) {
            return 401;
        }
        if (headers.getFirst("LogId") == null) {
            return 400;
        }
        if (status / 100 == 2) {
            reports.add(body);
        }
        try {
            Thread.sleep(answerDelayMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return status;
    }
}
