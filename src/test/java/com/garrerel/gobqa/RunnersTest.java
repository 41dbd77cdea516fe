/*
 * Tests that JUnit runners and SuiteRunner play spreadsheet suites end to end. Each test writes a
 * workbook with the inherited xls helper, from text where "== name" starts a sheet and each
 * pipe-separated line is a row. The suite is then run through TestSuitesRunner's dynamic
 * containers, a launched process, or SuiteRunner directly. Results are checked in three places:
 * what each dynamic test threw, the per-case log files read back with log, and the HTML pages and
 * zip written into the output directory.
 */
package com.garrerel.gobqa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrerel.gobqa.api.SuiteLoader;
import com.garrerel.gobqa.api.SuiteRunner;
import com.garrerel.gobqa.impl.Variables;
import com.garrerel.gobqa.junit.TestMultiSuitesRunner;
import com.garrerel.gobqa.junit.TestSuitesRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.DynamicContainer;
import org.junit.jupiter.api.DynamicNode;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.Test;

class RunnersTest extends Fixture {

    /** Runs the dynamic tests of each container; the display name and what each threw. */
    static Map<String, Throwable> execute(Iterable<DynamicNode> containers) {
        // Insertion order is kept so that the key list compared in the first test follows the
        // order in which the cases ran.
        Map<String, Throwable> results = new LinkedHashMap<>();
        for (DynamicNode container : containers) {
            ((DynamicContainer) container).getChildren().forEach(node -> {
                // Each dynamic test is run on its own, so one failing case does not stop the
                // others from running and being recorded.
                try {
                    ((DynamicTest) node).getExecutable().execute();
                    // A null value marks a case that passed; the assertNull checks below rely on
                    // it.
                    results.put(node.getDisplayName(), null);
                } catch (Throwable e) {
                    // Throwable rather than Exception is caught because a failed case surfaces as
                    // an AssertionError, which is an Error.
                    results.put(node.getDisplayName(), e);
                }
            });
        }
        return results;
    }

    /**
     * Four sheets cover a pass, an unknown keyword, a skip marker and a failed check. The x
     * assigned in the first sheet is read again in the last one, so variables outlive their case.
     */
    @Test
    void suitesRunnerRunsEachSheetAsATestAndReportsIt() throws Exception {
        File file = xls("target/suites/corrida.xls", """
                == pasa
                |CHROME|ASSIGN|x|STR|uno
                ||CONTAINS|@x|STR|un
                ||SUCCESS
                == falla
                ||NOEXISTE
                ||ASSIGN|despues|STR|no
                ||SUCCESS
                == salteado
                skip||NOEXISTE
                ||NOEXISTE
                == registrada
                ||CONTAINS|@x|STR|dos
                ||SUCCESS
                """);
        // The anonymous subclass only supplies the workbook; testCase() returns one container
        // whose children are named suite:sheet.
        Map<String, Throwable> results = execute(new TestSuitesRunner() {
            protected File getSuiteFile() {
                return file;
            }
        }.testCase());
        assertEquals("[corrida:pasa, corrida:falla, corrida:salteado, corrida:registrada]", results.keySet().toString());
        assertNull(results.get("corrida:pasa"));
        assertTrue(results.get("corrida:falla").getMessage().contains("'NOEXISTE' No reconocido"));
        // Putting skip in the execute column of the case's first row skips the whole case, so its
        // unknown keywords raise nothing.
        assertNull(results.get("corrida:salteado"));
        // The failed CONTAINS is logged, but the case is reported for not reaching SUCCESS.
        assertTrue(results.get("corrida:registrada").getMessage().contains("no termino con SUCCESS"));

        // Log names are suite_NNN_case, numbered by case position, with .suc for a pass and .dif
        // for a failure.
        assertTrue(log("corrida", "pasa").startsWith("corrida_001_pasa.suc"));
        String falla = log("corrida", "falla");
        assertTrue(falla.startsWith("corrida_002_falla.dif") && falla.contains("ERROR durante la ejecucion"), falla);
        // The step after the failing one never ran: it is absent from the log and its variable
        // stays unset.
        assertFalse(falla.contains("despues"));
        assertNull(new Variables().getValue("despues"));
        assertTrue(Files.exists(OUT.resolve("corrida_002_falla.png")) && Files.exists(OUT.resolve("corrida_002_falla.xml")));
        assertTrue(log("corrida", "registrada").contains("No contiene:'dos'"));

        String page = read("corrida.html");
        // Four sheets give Casos: 3, because the skipped case is not counted: one success (pasa)
        // and two failures (falla, registrada).
        assertTrue(page.contains("Exitosos: 1") && page.contains("Fallidos: 2") && page.contains("Casos: 3"), page);
        assertTrue(page.contains("<td>001_pasa</td><td>Exitoso</td><td><a href=\"corrida_001_pasa.suc\">"), page);
        assertTrue(page.contains("<td>002_falla</td><td>Fallido</td><td><a href=\"corrida_002_falla.dif\">corrida_002_falla.dif</a></td>"
                + "<td><a href=\"corrida_002_falla.png\">"), page);
        // The index row links the suite page, followed by its success and failure counts.
        assertTrue(read("index.html").contains("<a href=\"corrida.html\">corrida</a></td><td>1</td><td>2</td>"));
    }

    @Test
    void multiSuitesRunnerRunsEachFileOfGobqaSuites() throws Exception {
        xls("target/suites/multi1.xls", "== uno\n|CHROME|ASSIGN|a|STR|1\n||SUCCESS\n");
        xls("target/suites/multi2.xls", "== dos\n|CHROME|ASSIGN|b|STR|2\n||SUCCESS\n== tres\n||NOEXISTE\n||SUCCESS\n");
        // Two suite paths are passed colon-separated; three cases in all give 2 successes and 1
        // failure, so the process exits with 1.
        String output = launch("target/suites/multi1.xls:target/suites/multi2.xls");
        assertTrue(output.endsWith("exit 1") && output.contains("2 tests successful") && output.contains("1 tests failed"), output);
        // The launched tests are attributed to TestMultiSuitesRunner, which shows that runner
        // expanded the list.
        assertTrue(output.contains("MethodSource [className = '" + TestMultiSuitesRunner.class.getName()), output);
        assertTrue(log("multi1", "uno").contains(".suc") && log("multi2", "dos").contains(".suc"));
        assertTrue(log("multi2", "tres").contains("'NOEXISTE' No reconocido"));
        assertTrue(read("index.html").contains("<a href=\"multi2.html\">multi2</a></td><td>1</td><td>1</td>"));
    }

    /**
     * The first and second cases fail on unknown keywords, yet the third still runs; the error
     * thrown at the end carries the first failure's message.
     */
    @Test
    void runTestSuiteRunsEveryCaseThenQuitsTheBrowserAndEndsWithTheFirstFailure() throws Exception {
        File file = xls("target/suites/completa.xls", "== primero\n|CHROME|NOEXISTE\n||SUCCESS\n== segundo\n||OTRO\n||SUCCESS\n== tercero\n|CHROME|ASSIGN|c|STR|3\n||SUCCESS\n");
        Files.createDirectories(Paths.get("target/teamcity"));
        // With this property set, the run packs its output into a zip under that directory;
        // clearing it in finally keeps later tests from doing the same.
        System.setProperty("TeamCityCheckOutDirectory", "target/teamcity");
        try {
            AssertionError error = assertThrows(AssertionError.class, () -> new SuiteRunner().runTestSuite(new SuiteLoader(file).load()));
            assertTrue(error.getMessage().contains("'NOEXISTE' No reconocido"), error.getMessage());
        } finally {
            System.clearProperty("TeamCityCheckOutDirectory");
        }
        assertTrue(log("completa", "segundo").contains("'OTRO' No reconocido"));
        assertTrue(log("completa", "tercero").contains(".suc"));
        // The browser was quit after the last case, which leaves the shared driver null.
        assertNull(SuiteLoader.webdriver);
        try (ZipFile zip = new ZipFile("target/teamcity/completa.zip")) {
            String entries = zip.stream().map(ZipEntry::getName).sorted().toList().toString();
            // The zip holds the suite page, each case's .dif/.png/.xml or .suc, and the page
            // images. Case numbers are matched loosely because output kept from earlier runs can
            // shift them.
            assertTrue(entries.matches("\\[completa.html, completa_\\d{3}_primero.dif, completa_\\d{3}_primero.png, "
                    + "completa_\\d{3}_primero.xml, completa_\\d{3}_segundo.dif, .*completa_\\d{3}_tercero.suc, "
                    + "htmlResources/Trabajando.jpg, htmlResources/image001.jpg\\]"), entries);
        }
    }

    @Test
    void bqaCleanFalseKeepsTheFilesOfEveryRun() throws Exception {
        File file = xls("target/suites/historia.xls", "== caso\n|CHROME|ASSIGN|h|STR|1\n||SUCCESS\n");
        new SuiteLoader(file); // bqa_clean unset: the warm-up removes the suite's earlier files
        // With bqa_clean FALSE neither later loader removes earlier output, so both runs leave
        // their own file.
        System.setProperty("bqa_clean", "FALSE");
        try {
            new SuiteRunner().runTestSuite(new SuiteLoader(file).load());
            new SuiteRunner().runTestSuite(new SuiteLoader(file).load());
        } finally {
            System.clearProperty("bqa_clean");
        }
        try (Stream<Path> files = Files.list(OUT)) {
            // Two runs of one case give two .suc files, told apart by the numeric suffix the
            // pattern allows after the case name.
            assertEquals(2, files.filter(f -> f.getFileName().toString().matches("historia_00\\d_caso_\\d+\\.suc")).count());
        }
    }
}
