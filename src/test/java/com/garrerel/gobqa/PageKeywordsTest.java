/*
 * Drives form.html through navigation, input, selection, scrolling and housekeeping keywords. Most
 * keywords are proved by reading what the page then writes into its salida or pos element. Only
 * navegacion names a browser and URLs; the later cases in this one suite carry on without a
 * GOTOURL.
 */
package com.garrerel.gobqa;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PageKeywordsTest extends Fixture {

    @Test
    void navigationAndInputKeywordsDriveThePage() throws Exception {
        serve();
        // GOTOURL accepts a page name (pagDatos) as well as a URL. REFRESH is followed by ISEMPTY
        // salida, which shows that the output written by HOVER was cleared. In texto, ADDTEXTTAB
        // appends (hola plus mundo gives holamundo), while the WRITETEXT variants replace (otro
        // goes from uno to cd). SETTEXT with no object lands in buscar. In seleccion,
        // SETSELECTOPTION Largo picks Beta Largo, alfa with IGNORECASE picks Alfa, and BYVALUE c
        // picks Gama. In varios, WAIT takes a variable, a number or nothing, and neither the # row
        // nor the empty row fails.
        check(xls("target/suites/pagina.xls", """
                == navegacion
                |CHROME|GOTOURL|||pagDatos
                ||GETTEXT|dato||Pagina de datos
                ||GOTOURL|||http://127.0.0.1:@port/form.html
                ||GETTEXT|titulo||Formulario
                ||CLICK|boton
                ||GETTEXT|salida||click
                ||JSCLICK|oculto
                ||GETTEXT|salida||js
                ||DOUBLECLICK|doble
                ||GETTEXT|salida||doble
                ||HOVER|hover
                ||GETTEXT|salida||hover
                ||MAXIMIZE
                ||REFRESH
                ||ISEMPTY|salida
                ||SETCOOKIE|sabor||chocolate
                ||CLICK|galleta
                ||GETTEXT|salida||sabor=chocolate
                ||SUCCESS
                == texto
                ||SETTEXT|texto||hola
                ||TAB
                ||GETTEXT|salida||foco otro
                ||SETTEXTTAB|otro||uno
                ||GETTEXT|salida||foco tercero
                ||ADDTEXTTAB|texto||mundo
                ||GETTEXT|salida||foco otro
                ||GETTEXT|texto||holamundo
                ||WRITETEXT|texto||ab
                ||WRITETEXTTAB|otro||cd
                ||GETTEXT|otro||cd
                ||SETTEXTENTER|buscar||x
                ||GETTEXT|salida||buscado x
                ||WRITETEXTENTER|buscar||yz
                ||GETTEXT|salida||buscado yz
                ||SETTEXTANDSEARCH|buscar||dos
                ||GETTEXT|salida||buscado dos
                ||SETTEXTANDSEARCH|buscar||uno
                ||GETTEXT|salida||buscado uno
                ||SETTEXT|||directo
                ||GETTEXT|buscar||directo
                ||SUCCESS
                == seleccion
                ||SETSELECTOPTION|sel||Gama
                ||GETSELECTEDOPTION|sel||Gama
                ||SETSELECTOPTION|sel||Largo
                ||GETSELECTEDOPTION|sel||Beta Largo
                ||SETSELECTOPTIONIGNORECASE|sel||alfa
                ||GETSELECTEDOPTION|sel||Alfa
                ||SETSELECTOPTIONBYVALUE|sel||c
                ||GETSELECTEDOPTION|sel||Gama
                ||SETCHECKBOXSELECTED|chk
                ||ISCHECKBOXSELECTED|chk
                ||SETCHECKBOXUNSELECTED|chk
                ||ISCHECKBOXUNSELECTED|chk
                ||UPLOAD|archivo||system.properties
                ||GETTEXT|salida||system.properties
                ||SUCCESS
                == desplazamiento
                ||PAGESCROLL
                ||GETTEXT|pos||abajo
                ||SCROLLTOELEMENT|titulo
                ||GETTEXT|pos||arriba
                ||SCROLL|abajo
                ||GETTEXT|pos||abajo
                ||PAGESCROLL|||PAGE_UP
                ||SCROLLTOELEMENT|titulo
                ||SCROLLANDCLICK|abajo
                ||GETTEXT|salida||abajo
                ||SUCCESS
                == varios
                ||ASSIGN|espera|STR|1
                ||WAIT|||@espera
                ||WAIT|||1
                ||WAIT
                ||BREAKPOINT
                ||# comentario
                |
                ||PRINTSCREEN
                ||SUCCESS
                == desconocido
                ||NOEXISTE
                ||SUCCESS
                """), "desconocido");
        // desconocido is the only failing case, and its log names the unknown keyword.
        assertTrue(log("pagina", "desconocido").contains("Comando:'NOEXISTE' No reconocido"));
        // A PRINTSCREEN capture is filed under its case, in the report's last column
        assertTrue(read("pagina.html").matches("(?s).*<td>005_varios</td><td>Exitoso</td>.*"
                + "<a href=\"pagina_005_varios.0.png\">pagina_005_varios.0.png</a></td></tr>.*"));
    }
}
