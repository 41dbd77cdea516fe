/*
 * Turns date expressions into Date values for tests: either a plain date written in the configured
 * format, or one of the functions TODAY, YESTERDAY, TOMORROW, NOW, ADDTIME and SUBTRACTTIME.
 * resolve first substitutes @variables through Variables, then splits the text with
 * Utils.functionArgs. It then dispatches on the function name without regard to case, and falls
 * back to parsing the name with the internal format and locale. ADDTIME and SUBTRACTTIME call
 * resolve again on their first argument, so the base may itself be a variable or a function name.
 * Parse errors are reported through the TestTrack log.
 */
package com.garrerel.gobqa.impl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeResolve {
	private Variables variables;
	private TestTrack track;
	private String internalDateFormat;
	private Utils tools;
	/**
	 * Locale for both parsing and formatting, so month or day names in the format follow it.
	 */
	Locale currentLocale;
	
	public TimeResolve(Variables v,TestTrack t,String defaultDateFormat,Locale locale) {
		variables = v;
		track = t;
		internalDateFormat = defaultDateFormat;
		tools = new Utils();
		currentLocale = locale;
	}
	
	/*
	 * Analiza el string indicado y verifica si corresponde a una
	 * funcion de tiempo o una fecha comun
	 */
public boolean validTimeFunction(String strDateExpression) {
	// Only the name before the parenthesis is checked, not its arguments: 'addtime(TODAY,2D)' and
	// 'NOW' give true, and a plain date gives false.
	boolean retval = false;
	String[] functionArgs = tools.functionArgs(strDateExpression);
	
	if(functionArgs == null)
		track.fail("Error: Se espera una expresion de tipo Fecha. Se encontro: '" + 
				    strDateExpression + "'");
	
	switch (functionArgs[0].toUpperCase()) {
	case "TODAY"       : retval = true;break;
	case "YESTERDAY"   : retval = true;break;
	case "TOMORROW"    : retval = true; break;
	case "NOW"         : retval = true; break;
	case "ADDTIME"     : retval = true; break;
	case "SUBTRACTTIME": retval = true; break;
	default: retval = false;
	}		
	return retval;
}
	
	/*
	 * Resuelve el string indicado como una fecha o de no resolverlo, si es
	 * una expresion a analizar de acuerdo a una funcion de fecha
	 * retorna, la fecha con formato interno
	 */
	public Date resolve(String strDateExpression) {		
		Date retValue = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat(internalDateFormat, currentLocale);
		// Variables are replaced first, so '@START' holding 'TOMORROW' resolves as the function.
		strDateExpression = variables.resolveInternalValue(strDateExpression) ;
		String[] functionArgs = tools.functionArgs(strDateExpression);
		if(functionArgs == null)
			track.fail("Error: Se espera una expresion de tipo Fecha. Se encontro: '" + 
					    strDateExpression + "'");
		try {
		switch (functionArgs[0].toUpperCase()) {
		case "TODAY"       : retValue = getToday(); break;
		case "YESTERDAY"   : retValue = getYesterday(); break;
		case "TOMORROW"    : retValue = getTomorrow(); break;
		case "NOW"         : retValue = getNow(); break;
		case "ADDTIME"     : retValue = getAddTime(functionArgs,"ADD"); break;
		case "SUBTRACTTIME": retValue = getAddTime(functionArgs,"SUBTRACT"); break;
		// Anything that is not a function name is read as a date in internalDateFormat;
		// SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
		// failing.
		default:
			   retValue = dateFormat.parse(functionArgs[0]);
			}		
		}catch(ParseException e) {
			// After a parse error is logged, null is returned because retValue was never set.
			track.fail("Error al convertir la fecha:" + functionArgs[0] + "\n" +
		               " Mensaje:" + e.getMessage() +
		               "Causa:\n" + e.getCause());
		}
		return retValue;
	}

	
	/*Se invoca desde resolve() para resolver las funciones ADDTIME y SUBTRACTTIME
	 * operation = ADD or SUBTRACT
	 * Notas:
	 * 		Para el formato de tiempo, se puede especificar
	 * 			-por : (H:m o H:m:s)
	 * 			-por los sufijos H m S D M Y
	 */
private Date  getAddTime(String[] functionArgs,String operation )  {
	// An operation other than ADD or SUBTRACT gives sign 0, which leaves the base date unchanged.
	int sign;
	switch (operation.toUpperCase()) {
	case "ADD" : sign = 1;break;
	case "SUBTRACT" : sign = -1;break;
	default: sign = 0; 
	}
	// In ADDTIME(TODAY,2D), functionArgs is [ADDTIME, TODAY, 2D, null], so TODAY is resolved as
	// the base and 2D is the amount.
	Date retVal = resolve(functionArgs[1]);
	int dias = 0;
	int meses = 0;
	int anios = 0;
	int hr = 0;
	int min = 0;
	int seg = 0;
	try {
		int i = functionArgs[2].indexOf(":");
		if (i != -1) {
			//Separado por ':'
			String[] tiempo = functionArgs[2].split(":");
			// '1:30' gives 1 hour and 30 minutes, and '1:30:15' adds 15 seconds.
			if (tiempo.length >= 2) {
				hr = Integer.parseInt(tiempo[0]);
				min = Integer.parseInt(tiempo[1]);				
			}
			if (tiempo.length == 3) {
				seg = Integer.parseInt(tiempo[2]);
			}
		} else {
			//Indicado con sufijos: H horas, m minutos, S segundos, D dias, M meses, Y anios
			i = functionArgs[2].toUpperCase().indexOf("H");
			if (i != -1) {
				hr = Integer.parseInt(functionArgs[2].substring(0, i).trim());
			}
			i = functionArgs[2].indexOf("m");
			if (i != -1) {
				min = Integer.parseInt(functionArgs[2].substring(0, i).trim());
			}
			i = functionArgs[2].toUpperCase().indexOf("S");
			if (i != -1) {
				seg = Integer.parseInt(functionArgs[2].substring(0, i).trim());
			}
			i = functionArgs[2].toUpperCase().indexOf("D");
			if (i != -1) {
				dias = Integer.parseInt(functionArgs[2].substring(0, i).trim());
			}
			i = functionArgs[2].indexOf("M");
			if (i != -1) {
				meses = Integer.parseInt(functionArgs[2].substring(0, i).trim());
			}
			i = functionArgs[2].toUpperCase().indexOf("Y");
			if (i != -1) {
				anios = Integer.parseInt(functionArgs[2].substring(0, i).trim());
			}
		}
	} 
	catch (Exception e) {
			// A non-numeric amount ends here with the AssertionError that fail returns, after the
			// failure screenshot and log are written.
			throw track.fail("Error ejecutando "+ functionArgs[0] + "\nVerifique que no haya incluido comillas en el texto a sumar u otro caracter distinto a lo que indica la documentacion" + "\n" +
		               "Mensaje:" + e.getMessage() + "\n" + "Causa:" + e.getCause());
	}
	Calendar cal = Calendar.getInstance();
	cal.setTime(retVal);

	// Fields are added from seconds up to years through Calendar, which carries overflow, so 90
	// minutes also moves the hour; with sign -1 every amount is subtracted.
	cal.add(Calendar.SECOND, seg * sign);
	cal.add(Calendar.MINUTE, min * sign);
	cal.add(Calendar.HOUR_OF_DAY, hr * sign);
	cal.add(Calendar.DATE, dias * sign);
	cal.add(Calendar.MONTH, meses * sign);
	cal.add(Calendar.YEAR, anios * sign);

	retVal = cal.getTime();
	return retVal;
}
	
private Date getToday() {
	Date retValue = null;
	try {
		// Formatting and re-parsing drops any field the internal format lacks; with a date-only
		// format the result is midnight of today, while NOW keeps the full time.
		String auxDate = new SimpleDateFormat(internalDateFormat, currentLocale).format(new Date());
		retValue = new SimpleDateFormat(internalDateFormat, currentLocale).parse(auxDate);
	}catch(ParseException e) {
		track.fail("Error al Obtener 'TODAY' \n" +
	               " Mensaje:" + e.getMessage() +
	               "Causa:\n" + e.getCause());
		}
	return retValue;
}
private Date getNow() {
	return new Date();
}
private Date getYesterday() {
	Date retValue = null;
	try {
		String auxDate = new SimpleDateFormat(internalDateFormat, currentLocale).format(new Date());
		retValue = new SimpleDateFormat(internalDateFormat, currentLocale).parse(auxDate);
		// Yesterday and tomorrow start from the same truncated value, then shift it by one
		// calendar day.
		retValue = addDate(retValue,-1);
	}catch(ParseException e) {
		track.fail("Error al Obtener 'YESTERDAY' \n" +
	               " Mensaje:" + e.getMessage() +
	               "Causa:\n" + e.getCause());
		}
	return retValue;
}
private Date getTomorrow() {
	Date retValue = null;
	try {
		String auxDate = new SimpleDateFormat(internalDateFormat, currentLocale).format(new Date());
		retValue = new SimpleDateFormat(internalDateFormat, currentLocale).parse(auxDate);
		retValue = addDate(retValue,1);
	}catch(ParseException e) {
		track.fail("Error al Obtener 'TOMORROW' \n" +
	               " Mensaje:" + e.getMessage() +
	               "Causa:\n" + e.getCause());
		}
	return retValue;
}
private Date addDate(Date d,int dias) {
	// Suma dias de calendario, asi un cambio de horario (DST) no mueve la hora
	Calendar c = Calendar.getInstance();
	c.setTime(d);
	c.add(Calendar.DATE, dias);
	// The passed Date is changed in place and returned, not copied.
	d.setTime(c.getTimeInMillis());
	return d;		
}
}
