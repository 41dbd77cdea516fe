/*
 * Computes a check digit for a document number, only for country code "ARG". Dots and commas are
 * removed and exactly eight digits are required. Each digit is multiplied by the digit at the same
 * position in serie, and the sum is taken modulo 10.
 */
package com.garrerel.gobqa.impl;

import java.text.ParseException;

/**
 * Class para calcular el digito verificador del Nro de documento DNI
 */

public class DniDigit {
	String serie = "73173173";

	public String getDigit(String paisOrigen, String documentNumber) throws ParseException {
		long total=0;
		
		if (paisOrigen.compareToIgnoreCase("ARG")!=0 ) {
			throw new ParseException("Pais:'" + paisOrigen + "', no implementado",0);
		}
		
		documentNumber = eliminarPuntos(documentNumber);
		
		if(documentNumber.length()!=8) {
			throw new ParseException("Documento con cantidad de digitos incorrecta. "
					+ "Deberian ser 8\n",0);
		}
		
		// For "12.345.678" the products are 7, 6, 3, 28, 15, 6, 49 and 24, summing to 138, so the
		// result is "8".
		for(int i=0;i<8;i++) {
			total+=Integer.valueOf(Character.toString(documentNumber.charAt(i)))*Integer.valueOf(Character.toString(serie.charAt(i)));
		}
		
		total=total % 10;
		
		return String.valueOf(total);
	}

	private String eliminarPuntos(String nrodoc) throws ParseException {
		String retval="";
		char c;
		for(int i=0; i<nrodoc.length(); i++) {
			
			c= nrodoc.charAt(i);

			// Separators are skipped; any other non-digit throws ParseException at its position.
			if( c!='.' && c!=',') {
				if(c>='0' && c<='9') {
					retval+=Character.toString(c);
				}
				else {
					throw new ParseException("Error en el Nro de documento(" +
								nrodoc + "). No es numerico" ,i);
				}
			}
		}

		return retval;
	}
	
}
