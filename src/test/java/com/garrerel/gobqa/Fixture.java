package com.garrerel.gobqa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garrerel.gobqa.api.SuiteLoader;
import com.garrerel.gobqa.api.SuiteRunner;
import com.garrerel.gobqa.api.TestCase;
import com.garrerel.gobqa.api.TestSuite;
import com.garrerel.gobqa.impl.Variables;
import com.garrerel.gobqa.junit.TestMultiSuitesRunner;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.AfterAll;

/**
 * Test support: suite workbooks written with POI and run through SuiteLoader and SuiteRunner, the
 * pages of src/test/resources/paginas and the answers of /api/ served on 127.0.0.1.
 */
public class Fixture {
    public static final Path OUT = Paths.get("target/gobqa-output");
    /** What the server received: "METHOD uri", the headers, then the body. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    @AfterAll
    public static void stopBrowser() throws InterruptedException {
        SuiteLoader.StopService();
    }

    /**
     * "== name" starts a sheet with its header row; each other line is a step, its cells
     * Execute|Browser|Keyword|Object|ObjectType|Value separated by '|'; "|" alone is an empty row.
     */
    public static File xls(String fileName, String text) throws IOException {
        Workbook workbook = new HSSFWorkbook();
        Sheet sheet = null;
        for (String line : text.split("\n")) {
            if (line.startsWith("== ")) {
                sheet = workbook.createSheet(line.substring(3).trim());
                sheet.createRow(0).createCell(0).setCellValue("TestCase");
            } else if (!line.isBlank()) {
                Row row = sheet.createRow(sheet.getLastRowNum() + 1);
                String[] cells = line.split("\\|", -1);
                for (int c = 0; c < cells.length; c++) {
                    if (!cells[c].trim().isEmpty()) row.createCell(c + 1).setCellValue(cells[c].trim());
                }
            }
        }
        File file = new File(fileName);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        }
        return file;
    }

    /** Runs each case of the workbook through SuiteRunner; exactly the named cases must fail. */
    public static void check(File xls, String... failing) throws Exception {
        TestSuite suite = new SuiteLoader(xls).load();
        StringBuilder wrong = new StringBuilder();
        for (TestCase testCase : suite.getTestCases()) {
            String error = null;
            try {
                new SuiteRunner().runTestCase(suite, testCase);
            } catch (Exception | AssertionError e) {
                error = String.valueOf(e.getMessage());
            }
            if ((error != null) != Arrays.asList(failing).contains(testCase.getName())) {
                wrong.append(testCase.getName()).append(": ").append(error == null ? "paso" : error).append('\n');
            }
        }
        assertEquals("", wrong.toString());
    }

    /** The log of a case, <suite>_NNN_<case>.suc or .dif, after its file name. */
    public static String log(String suite, String testCase) throws IOException {
        Pattern name = Pattern.compile(Pattern.quote(suite + "_") + "\\d{3}_" + Pattern.quote(testCase) + "\\.(suc|dif)");
        try (Stream<Path> files = Files.list(OUT)) {
            Path log = files.filter(f -> name.matcher(f.getFileName().toString()).matches()).findFirst().orElseThrow();
            return log.getFileName() + "\n" + Files.readString(log);
        }
    }

    /**
     * Runs TestMultiSuitesRunner as a tester starts it: the JUnit console launcher in a JVM of its
     * own, with gobqa.suites and the given name, value pairs in its environment (/bin/sh, which
     * starts surefire's JVM, drops variable names with a dot). Gives its output, then "exit <code>".
     */
    public static String launch(String suites, String... environment) throws Exception {
        ProcessBuilder launcher = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "org.junit.platform.console.ConsoleLauncher", "--disable-banner",
                "--details=summary", "--select-class=" + TestMultiSuitesRunner.class.getName()).redirectErrorStream(true);
        launcher.environment().put("gobqa.suites", suites);
        for (int i = 0; i < environment.length; i += 2) launcher.environment().put(environment[i], environment[i + 1]);
        Process process = launcher.start();
        String output = new String(process.getInputStream().readAllBytes());
        return output + "\nexit " + process.waitFor();
    }

    public static String read(String fileName) throws IOException {
        return Files.readString(OUT.resolve(fileName));
    }

    /**
     * Serves the pages, and for /api/ the JSON of paginas/api.json (status 201 for a path ending in
     * "creado"); keeps each request and sets the variable @port.
     */
    public static HttpServer serve() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n" + exchange.getRequestHeaders().entrySet()
                    + "\n" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Path file = Paths.get("src/test/resources/paginas", path.startsWith("/api/") ? "api.json" : path);
            byte[] answer = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            exchange.getResponseHeaders().add("Content-Type", path.startsWith("/api/") ? "application/json" : "text/html");
            exchange.sendResponseHeaders(answer.length == 0 ? 404 : path.endsWith("creado") ? 201 : 200, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        new Variables().assignValue("port", "" + server.getAddress().getPort());
        return server;
    }
}
