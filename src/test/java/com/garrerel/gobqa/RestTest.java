/*
 * Tests REST keywords against /api/ on the local server, which answers every /api/ path with
 * api.json and records each request. Steps build a request (query, headers, basic auth, body,
 * fields), send it, and then read the last response with REST_ASSIGN and CONTAINS. The assertions
 * inspect the recorded requests, the assigned variables and the case logs.
 */
package com.garrerel.gobqa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrerel.gobqa.impl.Variables;

import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class RestTest extends Fixture {

    /**
     * Returns the first recorded request that starts with the given text. If none matches, it
     * fails with the whole list in its message.
     */
    static String request(String start) {
        return requests.stream().filter(r -> r.startsWith(start)).findFirst().orElseThrow(() -> new AssertionError(start + " " + requests));
    }

    @Test
    void restKeywordsBuildAndSendRequestsAndReadTheResponse() throws Exception {
        serve();
        // In consulta, the URL is set first and the GET with an empty value uses it. In limpia,
        // the CLEAN_ steps drop what consulta set. ADD_PARAM given before DELETE ends up in that
        // request's query. GET of form.html followed by PRINT logs HTML. EXPECTED_STATUS 201 lets
        // the POST to creado pass in multiparte. The same POST without it fails estado. contiene
        // fails because tercero is absent, and asigna fails because the key nada is missing.
        check(xls("target/suites/rest.xls", """
                == consulta
                |CHROME|REST||URL|http://127.0.0.1:@port/api/eco
                ||REST|q|ADD_QUERY|1
                ||REST|X-Uno|ADD_HEADER|a
                ||REST|X-Def|DEFAULT_HEADER|d
                ||REST|usuario|BASICAUTH|secreto
                ||REST||GET|
                ||REST_ASSIGN|ab|FROM_LAST_REST_RESPONSE|a.b
                ||REST_ASSIGN|l1|FROM_LAST_REST_RESPONSE|list[1].x
                ||REST_ASSIGN|lid|FROM_LAST_REST_RESPONSE|list[id=2].x
                ||CONTAINS||FROM_LAST_REST_RESPONSE|segundo
                ||NOT_CONTAINS||FROM_LAST_REST_RESPONSE|tercero
                ||REST||PRINT|
                ||SUCCESS
                == limpia
                ||REST||CLEAN_HEADER|
                ||REST||CLEAN_BASICAUTH|
                ||REST||CLEAN_DEFAULT_HEADER|
                ||REST||BODY|{"k": "v"}
                ||REST||CONTENT_TYPE|application/json
                ||REST||POST|http://127.0.0.1:@port/api/cuerpo
                ||REST|p|ADD_PARAM|2
                ||REST||DELETE|http://127.0.0.1:@port/api/borrar
                ||REST||GET|http://127.0.0.1:@port/form.html
                ||REST||PRINT|
                ||SUCCESS
                == multiparte
                ||REST|campo|ADD_FIELD|valor
                ||REST|archivo|ADD_FIELD_FILE|src/test/resources/paginas/segunda.html
                ||REST||POST|http://127.0.0.1:@port/api/multi
                ||REST||EXPECTED_STATUS|201
                ||REST||POST|http://127.0.0.1:@port/api/creado
                ||SUCCESS
                == estado
                ||REST||POST|http://127.0.0.1:@port/api/creado
                ||ASSIGN|trasEstado|STR|si
                ||SUCCESS
                == contiene
                ||REST||GET|http://127.0.0.1:@port/api/eco
                ||CONTAINS||FROM_LAST_REST_RESPONSE|tercero
                ||ASSIGN|trasContiene|STR|si
                ||SUCCESS
                == asigna
                ||REST_ASSIGN|nada|FROM_LAST_REST_RESPONSE|nada
                ||ASSIGN|trasAsigna|STR|si
                ||SUCCESS
                """), "estado", "contiene", "asigna");
        String get = request("GET /api/eco?q=1");
        // The JDK server normalises header names to one leading capital, so X-Uno is recorded as
        // X-uno.
        assertTrue(get.contains("X-uno=[a]") && get.contains("X-def=[d]"), get);
        // Basic auth is checked against the Base64 of usuario:secreto.
        assertTrue(get.contains("Authorization=[Basic " + Base64.getEncoder().encodeToString("usuario:secreto".getBytes()) + "]"), get);
        String post = request("POST /api/cuerpo");
        // The body arrives as {"k":"v"}, without the space written in the BODY cell.
        assertTrue(post.endsWith("\n{\"k\":\"v\"}") && post.contains("Content-type=[application/json]"), post);
        // Nothing that consulta set survives into the POST made after the CLEAN_ steps.
        assertFalse(post.contains("X-uno") || post.contains("X-def") || post.contains("Authorization"), post);
        request("DELETE /api/borrar?p=2");
        String multi = request("POST /api/multi");
        assertTrue(multi.contains("name=\"campo\"") && multi.contains("valor") && multi.contains("Pagina dos"), multi);
        Variables variables = new Variables();
        // a.b gives valorB, list[1].x gives segundo, and list[id=2].x gives primero. [1] picks an
        // element by position, while [id=2] picks the element whose id is 2.
        assertEquals("valorB segundo primero", String.join(" ", variables.getValue("ab"), variables.getValue("l1"), variables.getValue("lid")));
        // The shared RestOperations reports to the running case: its failure stops that case
        assertEquals("[null, null, null]", Arrays.asList(variables.getValue("trasEstado"), variables.getValue("trasContiene"),
                variables.getValue("trasAsigna")).toString());
        // The logs show the PRINT of the GET response and each failing case's message.
        assertTrue(log("rest", "consulta").contains("Last Response,Status:200"));
        assertTrue(log("rest", "limpia").contains("DEBUG: <html>"));
        assertTrue(log("rest", "estado").contains("Request Error during Api Call.201"));
        assertTrue(log("rest", "contiene").contains("we expected to find 'tercero'"));
        assertTrue(log("rest", "asigna").contains("JSONObject[\"nada\"] not found"));
    }
}
