/*
 * Without a licence, steps past the hundredth are skipped, and the HTML report says so.
 */
package com.garrerel.gobqa;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DemoModeTest extends Fixture {

    @Test
    void withoutALicenceStepsPastTheHundredthDoNothing() throws Exception {
        serve();
        // GOTOURL is step 1 and the BREAKPOINTs are steps 2 to 101, so NOEXISTE (step 102) and
        // SUCCESS (step 103) are past the limit. The case fails because SUCCESS never runs.
        // NOEXISTE appears in the .dif log but is never reported as unrecognised.
        check(xls("target/suites/demo.xls", "== demo\n|CHROME|GOTOURL|||http://127.0.0.1:@port/form.html\n"
                + "||BREAKPOINT\n".repeat(100) + "||NOEXISTE\n||SUCCESS\n"), "demo");
        String log = log("demo", "demo");
        assertTrue(log.contains("NOEXISTE") && log.startsWith("demo_001_demo.dif"), log);
        assertFalse(log.contains("No reconocido"));
        assertTrue(read("demo.html").contains("Modo DEMO"));
    }
}
