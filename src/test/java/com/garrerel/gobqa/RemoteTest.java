/*
 * Runs a suite on a REMOTE browser. The grid comes from stubs/grid.sh and the job-status service
 * from stubs/JobStatusStandIn.java, each in a process of its own. The job-status program prints
 * each request it receives as a line, and the test reads that line after the suite. The second
 * test checks that browser names with no driver here are refused.
 */
package com.garrerel.gobqa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrerel.gobqa.api.SuiteLoader;
import com.garrerel.gobqa.api.SuiteRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.remote.RemoteWebDriver;

class RemoteTest extends Fixture {

    /**
     * Reads the process output line by line until a line contains ready, then returns the reader
     * so later output can still be read. If the stream ends first, readLine gives null and the
     * loop throws NullPointerException.
     */
    static BufferedReader start(Process process, String ready) throws Exception {
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line = out.readLine(); !line.contains(ready); line = out.readLine()) { }
        return out;
    }

    /**
     * Binding port 0 makes the OS pick an unused port. The socket is closed again so a child
     * process can bind that port.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void remoteRunsOnTheStandInGridAndSuccessMarksTheJobPassed() throws Exception {
        serve();
        int gridPort = freePort(), jobsPort = freePort();
        Process grid = new ProcessBuilder("bash", "stubs/grid.sh", "" + gridPort, ":97").redirectErrorStream(true).start();
        Process jobs = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/JobStatusStandIn.java", "" + jobsPort).start();
        try {
            start(grid, "started successfully");
            BufferedReader received = start(jobs, "JobStatusStandIn en");
            System.setProperty("goBqa_remoteHubUrl", "http://127.0.0.1:" + gridPort + "/wd/hub");
            System.setProperty("goBqa_remoteJobsUrl", "http://127.0.0.1:" + jobsPort + "/rest/v1/");
            System.setProperty("goBqa_remoteDvrUserName", "probador");
            // goBqa_RemoteActive and goBqa_browser come from surefire's environmentVariables.
            check(xls("target/suites/remoto.xls", "== remoto\n|REMOTE|GOTOURL|||http://127.0.0.1:@port/form.html\n||GETTEXT|titulo||Formulario\n||SUCCESS\n"));
            // SuiteLoader.webdriver must be a RemoteWebDriver after a REMOTE case. Its session id
            // forms the expected job path.
            assertEquals(RemoteWebDriver.class, SuiteLoader.webdriver.getClass());
            String session = ((RemoteWebDriver) SuiteLoader.webdriver).getSessionId().toString();
            // After SUCCESS, the job for this session under user probador must be marked passed
            // with a PUT of {"passed":true}.
            assertEquals("PUT /rest/v1/probador/jobs/" + session + " {\"passed\":true}", received.readLine());
            String log = log("remoto", "remoto");
            assertTrue(log.contains(".suc\nUsed Browser:'REMOTE'") && !log.contains("no se obtuvo el ID"), log);
        } finally {
            // The browser is stopped before the processes are killed. Each process's descendants
            // are destroyed first, because grid.sh runs under bash and destroying bash alone would
            // not reach its children.
            stopBrowser();
            for (Process process : new Process[] {grid, jobs}) {
                process.descendants().forEach(ProcessHandle::destroy);
                process.destroy();
            }
        }
    }

    @Test
    void browsersWithNoDriverHereAreRefused() throws Exception {
        File file = xls("target/suites/navegadores.xls",
                "== antes\n|CHROME|SUCCESS\n||SUCCESS\n== ie\n|IE|SUCCESS\n||SUCCESS\n== despues\n|CHROME|SUCCESS\n||SUCCESS\n");
        // runTestSuite reports the IE refusal as an exception. The .suc log of despues shows it
        // still ran the case after the refused one.
        Exception error = assertThrows(Exception.class, () -> new SuiteRunner().runTestSuite(new SuiteLoader(file).load()));
        assertTrue(error.getMessage().contains("No driver programmed for IE"));
        assertTrue(log("navegadores", "despues").contains(".suc")); // the refused browser left no quit driver behind
        // getBrowserDriver refuses an unknown browser name directly, and names it in quotes in the
        // message.
        assertTrue(assertThrows(Exception.class, () -> new SuiteLoader(file).getBrowserDriver("x", "Opera", "")).getMessage()
                .contains("No driver programmed for 'Opera'"));
    }
}
