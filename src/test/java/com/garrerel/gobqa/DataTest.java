/*
 * Covers data sets and database keywords. A CSV data set is walked with DataSet:Start and
 * DataSet:Next, and its cursor is kept in a side file. H2 connections are opened by DBCONNECT,
 * read by DBQUERY and polled by DBWAITUNTIL. The steps store values that the assertions read
 * through a new Variables instance, which sees what the runs assigned.
 */
package com.garrerel.gobqa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrerel.gobqa.api.SuiteLoader;
import com.garrerel.gobqa.api.SuiteRunner;
import com.garrerel.gobqa.api.TestCase;
import com.garrerel.gobqa.api.TestSuite;
import com.garrerel.gobqa.impl.Variables;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

class DataTest extends Fixture {

    @Test
    void csvDataSetWalksItsRowsAndKeepsTheCursorBetweenRuns() throws Exception {
        // clientes.csv has rows Ana, Luis and Eva (indices 0 to 2), and the cursor file starts at
        // 1.
        Path dir = Files.createDirectories(Paths.get("target/datos"));
        Files.writeString(dir.resolve("clientes.csv"), "nombre,edad\nAna,30\nLuis,40\nEva,50\n");
        Files.writeString(dir.resolve("clientes.csv_cursor"), "1");
        Files.writeString(dir.resolve("vacio.csv"), "nombre,edad\n");
        // Trace from cursor 1: the first Next gives Eva, the next wraps to Ana, the third gives
        // Luis with edad 40, and Start goes back to Ana. That gives "Eva Ana Luis 40 Ana".
        // faltante fails because noexiste.csv does not exist. sinfilas fails because vacio.csv has
        // only its header.
        check(xls("target/suites/datos.xls", """
                == csv
                |CHROME|ASSIGN|cli|DataSet:Next|../../../target/datos/clientes.csv
                ||ASSIGN|a|STR|@cli.nombre
                ||ASSIGN|cli|DataSet:Next|
                ||ASSIGN|b|STR|@cli.nombre
                ||ASSIGN|cli|DataSet:Next|
                ||ASSIGN|c|STR|@cli.nombre @cli.edad
                ||ASSIGN|cli|DataSet:Start|
                ||ASSIGN|d|STR|@cli.nombre
                ||SUCCESS
                == faltante
                ||ASSIGN|nada|DataSet:Start|noexiste.csv
                ||SUCCESS
                == sinfilas
                ||ASSIGN|vacio|DataSet:Start|../../../target/datos/vacio.csv
                ||SUCCESS
                """), "faltante", "sinfilas");
        Variables variables = new Variables();
        assertEquals("Eva Ana Luis 40 Ana", String.join(" ", variables.getValue("a"), variables.getValue("b"),
                variables.getValue("c"), variables.getValue("d")));
        // The cursor file is rewritten by the run and holds 0 after the final DataSet:Start.
        assertEquals("0", Files.readString(dir.resolve("clientes.csv_cursor")));
        assertTrue(log("datos", "faltante").contains("Error al intentar abrir DataSet"));
        assertTrue(log("datos", "sinfilas").contains("inadecuado a la cantidad de filas"));
    }

    @Test
    void databaseKeywordsWorkOnH2() throws Exception {
        System.setProperty("dbRetryTime", "1");
        // An unknown connection name fails the step and goes on with no other connection (none is open yet)
        TestSuite nohay = new SuiteLoader(xls("target/suites/nohay.xls", "== consulta\n|CHROME|DBQUERY|nohay||SELECT 1\n||SUCCESS\n"
                + "== espera\n||DBWAITUNTIL|nohay|TimeOut=1s|SELECT 1\n||SUCCESS\n")).load();
        // Each case is run directly through SuiteRunner so that its error message can be checked,
        // not just the fact that it failed.
        for (TestCase testCase : nohay.getTestCases()) {
            String error = assertThrows(AssertionError.class, () -> new SuiteRunner().runTestCase(nohay, testCase)).getMessage();
            assertTrue(error.contains("no termino con SUCCESS"), error);
        }
        assertTrue(log("nohay", "espera").contains("No se ha encontrado una conexion a base de datos con el nombre:'nohay'"));

        // DB_CLOSE_DELAY=-1 keeps the in-memory database gobqa alive until the JVM ends, even
        // between connections. The DBCONNECT steps below read these rows, as the expected values
        // Ana and Luis show.
        Connection connection = DriverManager.getConnection("jdbc:h2:mem:gobqa;DB_CLOSE_DELAY=-1", "sa", "");
        connection.createStatement().execute("CREATE TABLE clientes (id INT, nombre VARCHAR(20))");
        PreparedStatement insert = connection.prepareStatement("INSERT INTO clientes VALUES (?, ?)");
        for (String[] row : new String[][] {{"1", "Ana"}, {"2", "Luis"}}) {
            insert.setInt(1, Integer.parseInt(row[0]));
            insert.setString(2, row[1]);
            insert.executeUpdate();
        }
        // In base, DataSet:Start on db gives the first row (Ana) and Next gives Luis. After the
        // aliased DBQUERY, Start gives ELEGIDO, which is Ana. The column names are upper case
        // because H2 folds unquoted identifiers. The expected failures are: repetida opens db a
        // second time, sinusuario uses a properties file without jdbcUser, sinselect runs a
        // DELETE, caida runs an unknown keyword after opening db2, and espera waits 2s for id 9,
        // which never exists.
        check(xls("target/suites/base.xls", """
                == base
                |CHROME|DBCONNECT|db||h2.properties
                ||ASSIGN|fila|DataSet:Start|db
                ||ASSIGN|uno|STR|@db.NOMBRE
                ||ASSIGN|fila|DataSet:Next|
                ||ASSIGN|dos|STR|@db.NOMBRE
                ||DBQUERY|db||SELECT nombre AS elegido FROM clientes WHERE id = 1
                ||ASSIGN|consulta|DataSet:Start|db
                ||ASSIGN|tres|STR|@db.ELEGIDO
                ||DBWAITUNTIL|db|TimeOut=2s|SELECT id FROM clientes WHERE id = 2
                ||SUCCESS
                == repetida
                ||DBCONNECT|db||h2.properties
                ||SUCCESS
                == sinusuario
                ||DBCONNECT|otra||h2sinusuario.properties
                ||SUCCESS
                == sinselect
                ||DBQUERY|db||DELETE FROM clientes
                ||SUCCESS
                == caida
                ||DBCONNECT|db2||h2.properties
                ||NOEXISTE
                == espera
                ||DBWAITUNTIL|db2|TimeOut=2s|SELECT id FROM clientes WHERE id = 9
                ||SUCCESS
                == consulta2
                ||DBQUERY|db2||SELECT nombre AS cuarto FROM clientes WHERE id = 2
                ||ASSIGN|fila2|DataSet:Start|db2
                ||ASSIGN|cuatro|STR|@db2.CUARTO
                ||SUCCESS
                """), "repetida", "sinusuario", "sinselect", "caida", "espera");
        Variables variables = new Variables();
        assertEquals("Ana Luis Ana", String.join(" ", variables.getValue("uno"), variables.getValue("dos"), variables.getValue("tres")));
        assertTrue(log("base", "base").contains("Tiempo hasta el primer registro"));
        assertTrue(log("base", "repetida").contains("Ya existe una conexion"));
        assertTrue(log("base", "sinusuario").contains("Definir 'jdbcUser'"));
        assertTrue(log("base", "sinselect").contains("No se encuentra la instruccion 'SELECT'"));
        assertTrue(log("base", "espera").contains("Se alcanzó el tiempo maximo de espera"));
        assertEquals("Luis", variables.getValue("cuatro")); // db2 was made by a case that failed

        // DBWAITUNTIL runs its query on each try: a row inserted while it waits is found
        new Thread(() -> {
            try {
                Thread.sleep(1500);
                insert.setInt(1, 3);
                insert.setString(2, "Eva");
                insert.executeUpdate();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        // This workbook never runs DBCONNECT, so it uses the connection db opened by the base
        // suite earlier in this test.
        check(xls("target/suites/llegada.xls", "== llega\n||DBWAITUNTIL|db|TimeOut=6s|SELECT id FROM clientes WHERE id = 3\n||SUCCESS\n"));
    }
}
