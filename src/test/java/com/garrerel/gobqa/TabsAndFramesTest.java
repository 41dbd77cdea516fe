/*
 * Runs a suite against a page served locally by serve(), whose address is reached through @port.
 * It checks the tab and iframe keywords and the click-if-present keywords. check receives the
 * workbook plus the cases expected to fail, sinswitch and sintab, and the log lines of those
 * failures are then matched.
 */
package com.garrerel.gobqa;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TabsAndFramesTest extends Fixture {

    @Test
    void switchesTabsAndFramesAndClicksWhatIsThere() throws Exception {
        serve();
        // In pestanas each SWITCHTABBACK flips between the two tabs: second, first, then second
        // again.
        check(xls("target/suites/pestanas.xls", """
                == sinswitch
                |CHROME|GOTOURL|||http://127.0.0.1:@port/form.html
                ||SWITCHTABBACK
                ||SUCCESS
                == pestanas
                ||GOTOURL|||http://127.0.0.1:@port/form.html
                ||CLICK|porLink|LINK
                ||SWITCHTAB|||segunda
                ||GETTEXT|segunda||Pagina dos
                ||SWITCHTABBACK
                ||GETTEXT|titulo||Formulario
                ||SWITCHTABBACK
                ||GETTEXT|segunda||Pagina dos
                ||SWITCHTABBACK
                ||SUCCESS
                == sintab
                ||SWITCHTAB|||NoExiste
                ||SUCCESS
                == marcos
                ||GOTOURL|||http://127.0.0.1:@port/form.html
                ||IFRAMESWITCH|marco
                ||GETTEXT|interno||Dentro
                ||IFRAMEDEFAULT
                ||GETTEXT|titulo||Formulario
                ||CLICKIFISTHERE|boton
                ||GETTEXT|salida||click
                ||CLICKIFISTHERE|noEsta
                ||JSCLICKIFISTHERE|abajo
                ||GETTEXT|salida||abajo
                ||JSCLICKIFISTHERE|noEsta
                ||SUCCESS
                """), "sinswitch", "sintab");
        // Going back without an earlier SWITCHTAB fails the case.
        assertTrue(log("pestanas", "sinswitch").contains("sin haber realizado previamente un comando 'SwitchTab'"));
        // The missing tab's name is reported upper-cased.
        assertTrue(log("pestanas", "sintab").contains("un tab que contenga 'NOEXISTE'"));
        // A missing element makes the if-present clicks log a note and continue rather than fail.
        assertTrue(log("pestanas", "marcos").contains("Not found...then no click"));
    }
}
