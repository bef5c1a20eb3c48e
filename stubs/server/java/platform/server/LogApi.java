package platform.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

/**
 * The platform's log server (the constant logUrl): takes a gzip-compressed "body=<json>" batch of
 * logs, keeps each batch it accepts and prints one line per log. Setting "logStatus" (an HTTP
 * status) makes it fail, "logAnswer" (e.g. "RETRY") makes it answer that text and keep nothing.
 */
public final class LogApi implements PlatformServer.Api {
    /** Each accepted batch as sent: I_PID, I_GameCode, ..., I_LogDes (the logs), oldest first. */
    public final List<JSONObject> batches = new CopyOnWriteArrayList<>();
    private PlatformServer server;

    @Override
    public void register(PlatformServer server) {
        this.server = server;
        server.route("/log/", this::receive);
        server.set(LogApi.class.getName(), this);
    }

    /** The log area of the running server. */
    public static LogApi of(PlatformServer server) {
        return server.setting(LogApi.class.getName(), null);
    }

    private PlatformServer.Response receive(PlatformServer.Request request) throws Exception {
        int status = server.setting("logStatus", 200);
        String answer = server.setting("logAnswer", "OK");
        if (status != 200) {
            return PlatformServer.Response.status(status, "log server unavailable");
        }
        String text = new String(new GZIPInputStream(new ByteArrayInputStream(request.raw)).readAllBytes(), StandardCharsets.UTF_8);
        if (!text.startsWith("body=")) {
            return PlatformServer.Response.status(400, "no body=");
        }
        JSONObject batch = new JSONObject(text.substring("body=".length()));
        if (!"OK".equals(answer)) {
            return new PlatformServer.Response(200, "text/plain; charset=utf-8", answer);
        }
        batches.add(batch);
        JSONArray logs = batch.getJSONArray("I_LogDes");
        for (int i = 0; i < logs.length(); i++) {
            JSONObject log = logs.getJSONObject(i);
            System.out.println("log server received log " + log.opt("I_LogId") + "/" + log.opt("I_LogDetailId")
                    + " I_PID=" + log.opt("I_PID") + " I_PCSeq=" + log.opt("I_PCSeq") + " I_LogDes=" + log.opt("I_LogDes"));
        }
        return new PlatformServer.Response(200, "text/plain; charset=utf-8", "OK");
    }
}
