package cn.lorrolor.conversation.restful.templateid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The reception-group list fetched over HTTP (NHttpUitls.doGet) from a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateidManagerTest {

    private HttpServer server;
    private volatile int status = 200;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/templates", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = ("[{\"templateid\":\"kf_1_t1\",\"name\":\"售前\",\"status\":1},"
                        + "{\"templateid\":\"kf_1_t2\",\"name\":\"售后\",\"status\":0}]").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/templates";
    }

    @Test
    public void fetchesOnlineGroups() {
        List<TemplateIdInfo> groups = TemplateidManager.getInstance().getTemplateidInfo(url());
        assertEquals(1, groups.size());
        assertEquals("kf_1_t1", groups.get(0).templateid);
        assertEquals("售前", groups.get(0).templatename);
    }

    @Test
    public void serverErrorGivesNoList() {
        status = 500;
        assertNull(TemplateidManager.getInstance().getTemplateidInfo(url()));
    }
}
