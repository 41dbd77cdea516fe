package com.garrerel.gobqa.impl;

import java.util.Locale;

/**
 * Contiene un conjunto de funciones utilitarias
 */
public class Utils {

	/**
	 *functionArgs
	 * @param expresion  - Expresion en formato nombreFuncion(arg1,....,argN)
	 * @return - Un array de Strings con el nombre de la funcion en [0], 
	 *           los argumentos en [1]...[n-2] y null en [n-1].
	 *           Un array con el nombre en [0] y [1] null si se recibe un nombre
	 *           sin parentesis
	 */
	public String[] functionArgs(String expresion) {
		expresion = expresion.trim();
		int i = expresion.indexOf("(");
		if (i == -1) {
			String[] retVal = new String[2];
			retVal[0] = expresion;
			retVal[1] = null;
			return (retVal);
		}
		String nombreFuncion = expresion.substring(0, expresion.indexOf("("));

		expresion = expresion.substring(i + 1, expresion.lastIndexOf(")"));

		String[] auxVal = expresion.split(",");

		String[] retVal = new String[auxVal.length + 2];
		retVal[0] = nombreFuncion;
		for (i = 0; i < auxVal.length; i++) {
			retVal[1 + i] = auxVal[i];
		}
		retVal[1 + i] = null;
		return retVal;
	}

	/**
	 * justArgs - Extrae los argumentos de la expresion indicada
	 * @param expresion
	 * @return String array con los argumentos en [0] a [n-1]
	 *         array con un solo elemento si solo se recibe un parametro
	 */
	public String[] justArgs(String expresion) {
		expresion = expresion.trim();
		// String.split drops trailing empty parts, so "a,b," gives ["a","b"]. Parts are not
		// trimmed.
		return expresion.split(",");
	}
	 /**
	 * formatAsInternalNumber
	 * @param mathExpression  - Una expresion aritmetica con las
	 *                          separaciones de decimales y los grupos de miles
	 *                          en el formato pedido.
	 * @param decimalPoint .- debe valer COMMA o POINT un literal "." o ","
	 * @return el numero numero en formato interno, con respecto al punto 
	 *          decimal (., o ,) indicado.
	 * @throws Exception  - Si se indica un caracter decimal que 
	 *                      no sea "." o ","
	 */
	public String formatAsInternalNumber(String mathExpression,String decimalPoint) throws Exception {
		// COMMA and POINT are accepted in any case. Example: "1.234,5" with COMMA and "1,234.5"
		// with POINT both give "1234.5".
		if (decimalPoint.toUpperCase().compareTo("COMMA") == 0) {
			decimalPoint = ",";} else if (decimalPoint.toUpperCase().compareTo("POINT") == 0) {decimalPoint = ".";
		}
		switch (decimalPoint) {
		case ",":
			mathExpression = mathExpression.replaceAll("\\.", "");
			mathExpression = mathExpression.replaceAll(",", ".");
			break;
		case ".":
			mathExpression = mathExpression.replaceAll(",", "");
			break;
		default:
			throw new Exception("Error en el formateo del numero. El punto decimal indicado es incorrecto:'" + decimalPoint + "'");
		}
		return mathExpression;
	}

	/**
	 *formatAsExternalNumber
	 * @param internalStringNumber  - Un string que representa al numero
	 * @param decimalPoint            El formato externo "," o "." osea el
	 *                                caracter a usar en el formato externo.
	 * @param format                  Un string de formato con el formato
	 *                                de printf
	 * @return un Numero en formato externo
	 * throws Exception cuando no se especifique "." o ","
	 */
	public String formatAsExternalNumber(String internalStringNumber, String decimalPoint, String format) 
			                 throws Exception {
		if (decimalPoint.toUpperCase().compareTo("COMMA") == 0) {
			decimalPoint = ",";
		} else if (decimalPoint.toUpperCase().compareTo("POINT") == 0) {
			decimalPoint = ".";
		}
		if (decimalPoint.compareTo(",") != 0 && decimalPoint.compareTo(".") != 0) {
			throw new Exception("Error en el formateo del numero. El punto decimal indicado es incorrecto:'" + decimalPoint + "'");
		}
		// Hay que formatear el numero como double o como integer antes de cambiar
		// los "."
		if (format != null) {
			// String.format uses Locale.ROOT, whatever the JVM default. The swap below treats "." in
			// its output as the decimal point.
			if (format.contains("f") || format.contains("e") || format.contains("g")
					|| format.contains("u") || format.contains("a")) {
				Double auxDble = Double.parseDouble(internalStringNumber);
				internalStringNumber = String.format(Locale.ROOT, format, auxDble);
			}
			if (format.contains("d") || format.contains("x")) {
				int auxInt = Integer.parseInt(internalStringNumber);
				internalStringNumber = String.format(Locale.ROOT, format, auxInt);
			}
		}
		// Dots and commas are exchanged through "X", so "1,234.50" becomes "1.234,50".
		if (decimalPoint.compareTo(",") == 0) {
			internalStringNumber = internalStringNumber.replaceAll("\\.", "X");
			internalStringNumber = internalStringNumber.replaceAll(",", ".");
			internalStringNumber = internalStringNumber.replaceAll("X", ",");
		}
		return internalStringNumber;
	}
}
