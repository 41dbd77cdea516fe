/*
 * Runs every check keyword against form.html in one workbook. Case pasan holds each check written
 * so that it passes. Each later case holds a single check that must fail, and check demands that
 * exactly those twelve cases fail. The three log assertions pin the wording of failures whose
 * messages differ by keyword.
 */
package com.garrerel.gobqa;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ChecksTest extends Fixture {

    @Test
    void eachCheckPassesOnTheRightContentAndFailsOnTheWrong() throws Exception {
        serve();
        // Each failing case is a passing check with its value changed. GETTEXT with formulario
        // fails where GETTEXTIGNORECASE with FORMULARIO passes. GETNUMBERS expects 999 instead of
        // 123450. ISALIVE runs on numeros instead of reloj. WAITUNTILDISAPEAR runs on titulo
        // instead of desaparece. CHECKLOADTIME uses -1 where both 30 and an empty value pass.
        check(xls("target/suites/controles.xls", """
                == pasan
                |CHROME|GOTOURL|||http://127.0.0.1:@port/form.html
                ||WAITUNTILDISAPEAR|desaparece||5
                ||GETTEXT|titulo||Formulario
                ||GETTEXTIGNORECASE|titulo||FORMULARIO
                ||SETSELECTOPTION|sel||Beta Largo
                ||GETSELECTEDOPTION|sel||Beta
                ||GETSELECTEDOPTIONIGNORECASE|sel||beta largo
                ||GETNUMBERS|numeros||123450
                ||ISTHERE|titulo
                ||ISNOTTHERE|noEsta
                ||ISALIVE|reloj||5
                ||TEXTNOTTHERE|titulo||Otro
                ||TEXTNOTTHEREIGNORECASE|titulo||otro
                ||TEXTNOTTHERE|noEsta||Formulario
                ||ISEMPTY|vacio
                ||ISNOTEMPTY|titulo
                ||ISCHECKBOXUNSELECTED|chk
                ||CHECKLOADTIME|||30
                ||CHECKLOADTIME
                ||SUCCESS
                == gettext
                ||GETTEXT|titulo||formulario
                ||SUCCESS
                == selected
                ||GETSELECTEDOPTION|sel||beta
                ||SUCCESS
                == numbers
                ||GETNUMBERS|numeros||999
                ||SUCCESS
                == isthere
                ||ISTHERE|noEsta
                ||SUCCESS
                == isnotthere
                ||ISNOTTHERE|titulo
                ||SUCCESS
                == isalive
                ||ISALIVE|numeros||1
                ||SUCCESS
                == textnotthere
                ||TEXTNOTTHEREIGNORECASE|titulo||formulario
                ||SUCCESS
                == isempty
                ||ISEMPTY|titulo
                ||SUCCESS
                == isnotempty
                ||ISNOTEMPTY|vacio
                ||SUCCESS
                == checkbox
                ||ISCHECKBOXSELECTED|chk
                ||SUCCESS
                == disapear
                ||WAITUNTILDISAPEAR|titulo||1
                ||SUCCESS
                == loadtime
                ||CHECKLOADTIME|||-1
                ||SUCCESS
                """), "gettext", "selected", "numbers", "isthere", "isnotthere", "isalive", "textnotthere", "isempty",
                "isnotempty", "checkbox", "disapear", "loadtime");
        // isnotthere, checkbox and disapear must fail with these specific messages, not merely
        // fail.
        assertTrue(log("controles", "isnotthere").contains("Fue encontrado"));
        assertTrue(log("controles", "checkbox").contains("y no lo esta"));
        assertTrue(log("controles", "disapear").contains("Se mantuvo visible"));
    }
}
