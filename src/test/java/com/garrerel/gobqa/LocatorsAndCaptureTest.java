/*
 * Tests locator resolution and value capture. The first test finds elements with an explicit type
 * in the ObjectType column, with the column empty, and through indexed names such as fila(2). It
 * also checks that a page showing a wait message is waited on. The second test captures values
 * into variables with CAPTUREVALUE and CAPTUREURL, then reads them back through Variables.
 */
package com.garrerel.gobqa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrerel.gobqa.impl.Variables;

import org.junit.jupiter.api.Test;

class LocatorsAndCaptureTest extends Fixture {

    @Test
    void locatorsComeFromTheTypeColumnOrThePropertyPrefixAndWaitForPleaseWaitMessages() throws Exception {
        serve();
        // Names such as tXpath have no type cell, so their locator kind comes from the object's
        // own definition. fila(2) and par(2) must both read dos. tiporaro fails on the unknown
        // type RARO, and sindefinir fails on a name with no definition. espera must pass: on
        // espera.html the run detects msgEspera and waits for the page to read Listo.
        check(xls("target/suites/localizadores.xls", """
                == tipos
                |CHROME|GOTOURL|||http://127.0.0.1:@port/form.html
                ||ISTHERE|porXpath|XPATH
                ||ISTHERE|porCss|CSS
                ||ISTHERE|porId|ID
                ||ISTHERE|porName|NAME
                ||ISTHERE|porClase|CLASSNAME
                ||ISTHERE|porLink|LINK
                ||ISTHERE|porParcial|PARTIALLINK
                ||ISTHERE|porXpath
                ||ISTHERE|tXpath
                ||ISTHERE|tCss
                ||ISTHERE|tId
                ||ISTHERE|tName
                ||ISTHERE|tClase
                ||ISTHERE|tLink
                ||ISTHERE|tParcial
                ||GETTEXT|fila(2)||dos
                ||GETTEXT|par(2)||dos
                ||SUCCESS
                == tiporaro
                ||ISTHERE|porId|RARO
                ||SUCCESS
                == sindefinir
                ||ISTHERE|noDefinido
                ||SUCCESS
                == espera
                ||GOTOURL|||http://127.0.0.1:@port/espera.html
                ||GETTEXT|listo||Listo
                ||SUCCESS
                """), "tiporaro", "sindefinir");
        assertTrue(log("localizadores", "tiporaro").contains("Wrong object type:RARO"));
        assertTrue(log("localizadores", "sindefinir").contains("'noDefinido' no esta definido"));
        assertTrue(log("localizadores", "espera").contains("Mensaje de espera detectado:msgEspera(ID)"));
    }

    @Test
    void captureValueTakesAnElementABqaExpressionARegularExpressionOrTheUrl() throws Exception {
        serve();
        // The Value cell names the variable that receives each capture: tit, total, cliente,
        // grupo, re and url. BQAEXP and REGEXP select an expression by the object name. repetida
        // fails because its expression matches more than once on the page.
        check(xls("target/suites/captura.xls", """
                == captura
                |CHROME|GOTOURL|||http://127.0.0.1:@port/form.html
                ||CAPTUREVALUE|titulo||tit
                ||CAPTUREVALUE|bqaTotal|BQAEXP|total
                ||CAPTUREVALUE|bqaCliente|BQAEXP|cliente
                ||CAPTUREVALUE|bqaGrupo|BQAEXP|grupo
                ||CAPTUREVALUE|reTotal|REGEXP|re
                ||CAPTUREURL|||url
                ||SUCCESS
                == repetida
                ||CAPTUREVALUE|bqaRepetida|BQAEXP|rep
                ||SUCCESS
                """), "repetida");
        Variables variables = new Variables();
        assertEquals("Formulario de prueba", variables.getValue("tit"));
        assertEquals("250", variables.getValue("total"));
        assertEquals("Ana", variables.getValue("cliente"));
        assertEquals("250", variables.getValue("grupo"));
        assertTrue(log("captura", "repetida").contains("fue encontrada mas de una vez"));
        assertEquals("250", variables.getValue("re"));
        // The expected URL is built from the @port variable that serve assigned.
        assertEquals("http://127.0.0.1:" + variables.getValue("port") + "/form.html", variables.getValue("url"));
    }
}
