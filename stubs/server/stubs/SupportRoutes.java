// Part of the server stand-in (StubServer): the support server that takes report uploads
// (SupportUploader). POST /support/upload with the ZIP as body, X-Support-Token and X-Support-Tag.
// A token must be listed in ROOT/support/tokens.txt (one per line), else 401; an accepted report is
// stored as ROOT/support/reports/<reportId>.zip with its tag in <reportId>.tag, and the answer is
// {"reportId": "..."}.
package stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

class SupportRoutes {
    static void install(StubServer s) {
        s.route("/support/upload", ex -> {
            if (!"POST".equals(ex.getRequestMethod())) { StubServer.send(ex, 405, "POST only"); return; }
            File dir = new File(s.root, "support");
            File tokens = new File(dir, "tokens.txt");
            String token = ex.getRequestHeaders().getFirst("X-Support-Token");
            if (token == null || !tokens.isFile()
                    || !Files.readAllLines(tokens.toPath()).stream().map(String::trim).anyMatch(token::equals)) {
                StubServer.send(ex, 401, "{\"error\":\"unknown token\"}");
                return;
            }
            byte[] zip = ex.getRequestBody().readAllBytes();
            File reports = new File(dir, "reports");
            reports.mkdirs();
            String id;
            synchronized (SupportRoutes.class) {
                id = "R" + (reports.list((d, n) -> n.endsWith(".zip")).length + 1);
                Files.write(new File(reports, id + ".zip").toPath(), zip);
            }
            String tag = ex.getRequestHeaders().getFirst("X-Support-Tag");
            Files.write(new File(reports, id + ".tag").toPath(), (tag == null ? "" : tag).getBytes(StandardCharsets.UTF_8));
            StubServer.send(ex, 200, "{\"reportId\":\"" + id + "\"}");
        });
    }
}
