/*
 * Stand-in for the agreement servers (not the real ones): the settings host answers
 * /config/<name>.json from data/agreement/config/, and the resource hosts answer /docs/<page> from
 * data/agreement/docs/. A run can bring its own notice, pages and config through -Dstub.data.
 */
package stub.server;

import java.io.IOException;

public final class AgreementRoutes {

    private AgreementRoutes() {
    }

    public static void install() {
        StubServer.route("setting.shop.example", "/config/", ex -> {
            String name = ex.getRequestURI().getPath().substring("/config/".length());
            StubServer.sendFile(ex, StubServer.data("agreement/config/" + name), "application/json; charset=utf-8");
        });
        for (String host : new String[]{"resource.mall.example", "resource.shop.example"}) {
            StubServer.route(host, "/docs/", AgreementRoutes::doc);
        }
    }

    private static void doc(com.sun.net.httpserver.HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/docs/".length());
        if (name.contains("..")) {
            StubServer.send(ex, 400, "text/plain", new byte[0]);
            return;
        }
        StubServer.sendFile(ex, StubServer.data("agreement/docs/" + name), "text/html; charset=utf-8");
    }
}
