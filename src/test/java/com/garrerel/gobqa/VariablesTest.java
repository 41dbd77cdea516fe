/*
 * Checks ASSIGN for each value type, the number and date settings, and the comparison keywords. It
 * runs one workbook whose named cases are expected to fail and then reads the stored variables
 * back through Variables. The cases share variables, and settings changed in one case hold for the
 * next cases.
 */
package com.garrerel.gobqa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrerel.gobqa.impl.Cuit;
import com.garrerel.gobqa.impl.Variables;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class VariablesTest extends Fixture {

    @Test
    void assignComputesEachTypeAndTheChecksCompareValuesAndDates() throws Exception {
        Locale.setDefault(Locale.Category.FORMAT, new Locale("es", "AR")); // numbers keep their own decimal point
        // The VALUEIS checks compare the value column against the object column. That is why
        // TODAY/YESTERDAY passes in fechas while TODAY/TOMORROW fails in antes. Substring(5,2), a
        // non-digit DNI, the type RARO and the setting COMA are refused.
        check(xls("target/suites/variables.xls", """
                == asignaciones
                |CHROME|ASSIGN|saludo|STR|hola
                ||ASSIGN|ruta|STR|C:\\temp\\dir
                ||ASSIGN|ruta2|STR|@ruta
                ||ASSIGN|fmt|Fmt:[%5s]|@saludo
                ||ASSIGN|math|MATH|(1+2)*3.5
                ||ASSIGN|sub|Substring(2,5)|ABCDEFG
                ||ASSIGN|dig|DNIDIGIT:ARG|12.345.678
                ||ASSIGN|rstr|STRRANDOM|%.6s
                ||ASSIGN|rint|INTRANDOM|%.5s
                ||ASSIGN|barra|STRRANDOMBARCODE|
                ||ASSIGN|rcuit|STRRANDOMCUIT|
                ||ASSIGN|cuit|CUITBASEDONDNI|12345678
                ||PRINT|||valor @saludo
                ||CONTAINS|@fmt|STR|hola
                ||NOT_CONTAINS|@saludo|STR|chau
                ||SUCCESS
                == numeros
                ||SETDECIMALPOINT|||COMMA
                ||ASSIGN|coma|MATH|1.000,5+1
                ||SETNUMBERFORMAT|||%.1f
                ||ASSIGN|formato|MATH|1,5*2
                ||SETNUMBERFORMAT|||%x
                ||ASSIGN|hex|MATH|15*17
                ||SETNUMBERFORMAT|||%.1f
                ||SETDECIMALPOINT|||POINT
                ||SUCCESS
                == fechas
                ||ASSIGN|hoy|DATE|TODAY
                ||ASSIGN|navidad|Date:dd/MM/yyyy|25/12/2026
                ||ASSIGN|sinanio|Date:dd/MM|01/02
                ||SETDATELOCALE|||FRENCH
                ||ASSIGN|marzo|Date:dd MMMM yyyy|01 mars 2026
                ||SETDATELOCALE|||ENGLISH
                ||SETDATEFORMAT|||yyyy-MM-dd
                ||CONTAINS|@navidad|STR|2026-12-25
                ||CONTAINS|@marzo|STR|2026-03-01
                ||CONTAINS|@sinanio|STR|-02-01
                ||VALUEISBEFORE|TODAY||YESTERDAY
                ||VALUEISAFTER|TODAY||TOMORROW
                ||VALUEISBEFOREOREQUAL|TODAY||@hoy
                ||VALUEISAFTEROREQUAL|NOW||ADDTIME(NOW,1H)
                ||VALUEISSIMULTANEOUS|ADDTIME(@navidad,24:00)||ADDTIME(@navidad,1D)
                ||VALUEISBEFORE|@navidad||SUBTRACTTIME(@navidad,30m)
                ||SUCCESS
                == antes
                ||VALUEISBEFORE|TODAY||TOMORROW
                ||SUCCESS
                == fuera
                ||ASSIGN|x|Substring(5,2)|ABCDEFG
                ||SUCCESS
                == dni
                ||ASSIGN|x|DNIDIGIT:ARG|12a45678
                ||SUCCESS
                == raro
                ||ASSIGN|x|RARO|1
                ||SUCCESS
                == contiene
                ||CONTAINS|@saludo|STR|chau
                ||SUCCESS
                == coma
                ||SETDECIMALPOINT|||COMA
                ||SUCCESS
                == trasComa
                ||ASSIGN|trasComa|MATH|1.5+1
                ||SUCCESS
                """), "antes", "fuera", "dni", "raro", "contiene", "coma");
        Variables variables = new Variables();
        // %5s pads "hola" to five characters, giving "[ hola]".
        assertEquals("[ hola]", variables.getValue("fmt"));
        // (1+2)*3.5 is 10.5, printed with two decimals by the default format.
        assertEquals("10.50", variables.getValue("math"));
        // Substring(2,5) takes indices 2 to 4 of ABCDEFG, which gives CDE.
        assertEquals("CDE", variables.getValue("sub"));
        assertEquals("8", variables.getValue("dig"));
        // The random types draw their length from the format: %.6s gives six letters and %.5s
        // gives five digits.
        assertTrue(variables.getValue("rstr").matches("[a-zA-Z]{6}"));
        assertTrue(variables.getValue("rint").matches("\\d{5}"));
        String barra = variables.getValue("barra");
        int sum = 0;
        // The first twelve digits get weights 1,3,1,3… The outer %10 turns a sum ending in 0 into
        // a check digit of 0; a sum of 47 gives 3.
        for (int i = 0; i < 12; i++) sum += (barra.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        assertTrue(barra.matches("99\\d{11}") && barra.charAt(12) - '0' == (10 - sum % 10) % 10, barra);
        assertTrue(variables.getValue("rcuit").matches("55\\d{9}"));
        // A DNI of 12345678 gives prefix 20, the DNI itself and check digit 6. validar accepts
        // that number with dashes and rejects it with a 0 at the end.
        assertEquals("20123456786", variables.getValue("cuit"));
        // With the decimal point set to comma, 1.000,5+1 reads as 1000.5+1. The result 1001.5 is
        // printed as "1001,50", without a thousands separator.
        assertEquals("1001,50", variables.getValue("coma"));
        // %.1f on 1,5*2 prints 3 with a comma, since the comma setting was still active.
        assertEquals("3,0", variables.getValue("formato"));
        // %x prints 15*17 = 255 as ff.
        assertEquals("ff", variables.getValue("hex"));
        // Copying through @ruta keeps the backslashes as they were.
        assertEquals("C:\\temp\\dir", variables.getValue("ruta2"));
        assertEquals("2.5", variables.getValue("trasComa")); // a refused SETDECIMALPOINT is not kept
        // hoy was assigned before SETDATEFORMAT ran, so it keeps the day/month/year form, followed
        // by a time.
        assertTrue(variables.getValue("hoy").startsWith(new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + " "));
        assertTrue(log("variables", "asignaciones").contains("DEBUG: valor hola"));
        assertTrue(log("variables", "raro").contains("tiene un tipo 'RARO' no reconocido"));
        assertTrue(Cuit.validar("20-12345678-6"));
        assertFalse(Cuit.validar("20123456780"));
        // gobqaUsuario is expected from a property file.
        assertEquals("desde_archivo", variables.getValue("gobqaUsuario"));
        assertEquals("desde_ambiente", variables.getValue("gobqaClave")); // surefire's environmentVariables
    }
}
