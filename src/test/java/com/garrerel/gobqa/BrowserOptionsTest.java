/*
 * Checks that system properties read at run time change how a suite behaves: the PEDANTIC
 * personality, goBqa_Proxy, scrollAndClick and recordCoverage. Each test sets its properties
 * before building and running a workbook. clear runs after every test and restores them, so later
 * tests in the same JVM see the defaults again.
 */
package com.garrerel.gobqa;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BrowserOptionsTest extends Fixture {
    int port;

    @BeforeEach
    void start() throws Exception {
        // serve starts a new HTTP server on a free port and also stores that port as the suite
        // variable @port, so both the URLs in the sheets and the proxy address point at this
        // server.
        port = serve().getAddress().getPort();
    }

    @AfterEach
    void clear() {
        // Personality is set back to Normal rather than cleared, while the other three properties
        // are removed.
        System.setProperty("Personality", "Normal");
        System.clearProperty("goBqa_Proxy");
        System.clearProperty("scrollAndClick");
        System.clearProperty("recordCoverage");
    }

    @Test
    void pedanticFailsAStepOnABrowserConsoleError() throws Exception {
        System.setProperty("Personality", "PEDANTIC");
        // limpia opens a page and passes, and consola must be the only failing case: under
        // PEDANTIC, loading error.html fails its step.
        check(xls("target/suites/pedante.xls", """
                == limpia
                |CHROME|GOTOURL|||http://127.0.0.1:@port/form.html
                ||SUCCESS
                == consola
                ||GOTOURL|||http://127.0.0.1:@port/error.html
                ||SUCCESS
                """), "consola");
        assertTrue(log("pedante", "consola").contains("Error en el log del browser"));
    }

    @Test
    void goBqaProxyCarriesTheBrowserThroughTheProxy() throws Exception {
        // The local server also acts as the proxy, so the host gobqa.prueba never has to resolve.
        // The request reaches this server with the absolute URL in its request line, and the
        // assertion looks for exactly that.
        System.setProperty("goBqa_Proxy", "127.0.0.1:" + port);
        check(xls("target/suites/proxy.xls", "== proxy\n|CHROME|GOTOURL|||http://gobqa.prueba/form.html\n||GETTEXT|titulo||Formulario\n||SUCCESS\n"));
        assertTrue(requests.stream().anyMatch(r -> r.startsWith("GET http://gobqa.prueba/form.html")), requests.toString());
    }

    @Test
    void scrollAndClickBringsEachElementIntoViewAndRecordCoverageLogsEachNewUrl() throws Exception {
        System.setProperty("scrollAndClick", "TRUE");
        System.setProperty("recordCoverage", "true");
        check(xls("target/suites/opciones.xls", """
                == opciones
                |CHROME|GOTOURL|||http://127.0.0.1:@port/form.html
                ||GETTEXT|abajo||Abajo
                ||GETTEXT|pos||abajo
                ||SUCCESS
                """));
        // With recordCoverage on, the first visit to form.html is logged as a DEBUG URL line.
        assertTrue(log("opciones", "opciones").contains("DEBUG: URL:http://127.0.0.1:" + port + "/form.html"));
    }
}
