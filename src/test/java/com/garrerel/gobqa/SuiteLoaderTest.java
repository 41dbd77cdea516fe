/*
 * Tests of how a suite is read and checked before it runs. They cover how SuiteLoader turns sheets
 * into cases and rows into steps, what it refuses, the grid it hands to a data provider, and how
 * testLine numbers and skips cases. They also cover the warm-up done by its constructor, the
 * debugMode setting when launched, SuiteUtils.readPrmg, and property files that import one another
 * through ReadObject. Most tests write their own workbook with the inherited xls helper; the
 * data-provider and testLine checks use the bundled EJEMPLO sample.
 */
package com.garrerel.gobqa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrerel.gobqa.api.SuiteLoader;
import com.garrerel.gobqa.api.TestCase;
import com.garrerel.gobqa.api.TestStep;
import com.garrerel.gobqa.api.TestSuite;
import com.garrerel.gobqa.impl.ReadObject;
import com.garrerel.gobqa.impl.SuiteUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class SuiteLoaderTest extends Fixture {
    /**
     * Sample suite with a sheet named saludo, used where a hand-built workbook is not needed.
     */
    static final File EJEMPLO = new File("src/test/resources/baires_qa/testcases/ejemplo.xls");

    @Test
    void loadsACasePerSheetAndAStepPerRow() throws Exception {
        // The login sheet has three step rows, the last marked skip; logout has two.
        File file = xls("target/suites/carga.xls", "== login\n|CHROME|GOTOURL|||pagina\n||CLICK|boton|ID\nskip||SUCCESS\n== logout\n||WAIT|||1\n||SUCCESS\n");
        TestSuite suite = new SuiteLoader(file).load();
        assertEquals("carga", suite.getName());
        assertEquals(2, suite.getTestCases().size());
        TestCase login = suite.getTestCases().get(0);
        assertEquals("login", login.getName());
        assertEquals(3, login.getTestSteps().size());
        TestStep click = login.getTestSteps().get(1);
        // Empty cells come back as null, not "", and the step keeps its execute marker as read.
        assertArrayEquals(new String[] {null, null, "CLICK", "boton", "ID", null, null}, new String[] {click.getExecute(),
                click.getBrowser(), click.getKeyword(), click.getObject(), click.getObjectType(), click.getValue(), click.getComentario()});
        assertEquals("skip", login.getTestSteps().get(2).getExecute());
        assertEquals("logout", suite.getTestCases().get(1).getName());
        // A numeric cell is written where the first logout step keeps its value; it must read back
        // as "2", not "2.0".
        try (Workbook workbook = SuiteUtils.loadSuite(file); OutputStream out = new FileOutputStream(file)) {
            workbook.getSheet("logout").getRow(1).createCell(6).setCellValue(2);
            workbook.write(out);
        }
        assertEquals("2", new SuiteLoader(file).load().getTestCases().get(1).getTestSteps().get(0).getValue());
    }

    @Test
    void refusesAMissingFileAnotherExtensionAndASheetWithFewerThanThreeRows() throws Exception {
        // A missing file is refused by the constructor itself, before load is called.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> new SuiteLoader(new File("target/suites/nada.xls")))
                .getMessage().contains("does not exist"));
        File txt = new File("target/suites/suite.txt");
        txt.getParentFile().mkdirs();
        Files.writeString(txt.toPath(), "x");
        assertTrue(assertThrows(IllegalArgumentException.class, () -> new SuiteLoader(txt)).getMessage().contains("extension"));
        File corta = xls("target/suites/corta.xls", "== corto\n||SUCCESS\n");
        // A sheet with a single step row passes the constructor and is refused only by load.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> new SuiteLoader(corta).load()).getMessage()
                .contains("invalid number of rows"));
    }

    @Test
    void dataProviderGivesTheProgramSheetAsAGrid() throws Exception {
        // PrgmPage picks the sheet to read; the grid has 6 rows of 8 columns, and empty cells are
        // "" here, unlike the nulls from load.
        System.setProperty("PrgmPage", "saludo");
        Object[][] grid = new SuiteLoader(EJEMPLO).getDataFromDataprovider();
        assertEquals(6, grid.length);
        assertEquals(8, grid[0].length);
        assertArrayEquals(new Object[] {"", "", "", "SETTEXT", "nombre", "", "Mundo", ""}, grid[2]);
        // A limit of 4 below the sheet's 8 columns makes the same read fail.
        System.setProperty("MaxColumns", "4");
        try {
            assertTrue(assertThrows(IOException.class, () -> new SuiteLoader(EJEMPLO).getDataFromDataprovider()).getMessage()
                    .contains("Demasiadas columnas"));
        } finally {
            System.clearProperty("MaxColumns");
        }
    }

    @Test
    void testLineNumbersTheCasesAndSkipsOnSkip() throws Exception {
        SuiteLoader loader = new SuiteLoader(EJEMPLO);
        // The arguments are the case name, execute marker, browser, keyword and the remaining
        // columns. A blank name continues the current case, and each named case takes the next
        // number: uno 001, dos 002, tres 003.
        loader.testLine("uno", "", "CHROME", "SUCCESS", "", "", "", "");
        // The marker is trimmed and case-insensitive, so " Skip " skips dos together with its
        // following unnamed row, and no .dif is written for it.
        loader.testLine("dos", " Skip ", "", "NOEXISTE", "", "", "", "");
        loader.testLine("", "", "", "NOEXISTE", "", "", "", "");
        loader.testLine("tres", "", "", "SUCCESS", "", "", "", "");
        assertTrue(Files.exists(OUT.resolve("ejemplo_001_uno.suc")));
        assertFalse(Files.exists(OUT.resolve("ejemplo_002_dos.dif")));
        assertTrue(Files.exists(OUT.resolve("ejemplo_003_tres.suc")));
    }

    @Test
    void readPrmgOpensQaxAsXlsxAndRefusesAMissingSheet() throws Exception {
        // A .qax file is written in the xlsx format, since readPrmg is expected to open it as
        // such.
        try (Workbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream("target/suites/programa.qax")) {
            workbook.createSheet("Programa").createRow(0).createCell(0).setCellValue("paso");
            workbook.write(out);
        }
        assertEquals("paso", SuiteUtils.readPrmg("target/suites", "programa.qax", "Programa").getRow(0).getCell(0).toString());
        assertThrows(IOException.class, () -> SuiteUtils.readPrmg("target/suites", "programa.qax", "Otra"));
    }

    @Test
    void warmUpReadsTheConfigurationAndWritesTheRunningPage() throws Exception {
        // Constructing the loader alone performs the warm-up: it sets OutputDirectory and writes
        // the suite page and index entry.
        new SuiteLoader(EJEMPLO);
        assertEquals("target/gobqa-output", System.getProperty("OutputDirectory"));
        assertTrue(read("ejemplo.html").contains("En ejecucion desde"));
        assertTrue(read("index.html").contains("<a href=\"ejemplo.html\">ejemplo</a>"));
        assertEquals("7", System.getProperty("defaultLimit")); // surefire's environmentVariables
    }

    @Test
    void debugModeFromTheEnvironmentPrintsTheSettingsOrIsRefused() throws Exception {
        // The only case is skipped, so the exit code depends on the debugMode value alone.
        String suite = xls("target/suites/depurar.xls", "== salteado\nskip||NOEXISTE\n||NOEXISTE\n").getPath();
        String on = launch(suite, "debugMode", "ON");
        assertTrue(on.endsWith("exit 0") && on.contains("SYSTEM PROPERTIES: asignando x system.properties 'OutputDirectory'='target/gobqa-output'"), on);
        String talvez = launch(suite, "debugMode", "TALVEZ");
        // A value other than the accepted ones makes the run exit with 1 and name the property.
        assertTrue(talvez.endsWith("exit 1") && talvez.contains("La property 'debugMode' tiene un valor inadecuado"), talvez);
    }

    @Test
    void importPropertiesChainsFilesAndTheLaterOneWins() throws Exception {
        // The file pulls in others through its ImportProperties key. A key defined twice keeps the
        // later value, and the import key itself is dropped from the result.
        Properties objects = new ReadObject().getObjectRepository("baires_qa/testcases/importa.properties");
        assertEquals("dos", objects.getProperty("valor"));
        assertEquals("1", objects.getProperty("soloUno"));
        assertEquals("ID:nombre", objects.getProperty("propio"));
        assertNull(objects.getProperty("ImportProperties"));
    }
}
