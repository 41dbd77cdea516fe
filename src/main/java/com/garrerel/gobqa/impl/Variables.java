package com.garrerel.gobqa.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;

public class Variables {
  private static TreeMap<String,String> variables = 
		  		new TreeMap<String, String>(Collections.reverseOrder());
  private static TreeMap<String,String> types = 
	  		new TreeMap<String, String>(Collections.reverseOrder());
  private static String outputDateFormat = null;
  static String debugMode = "OFF";
  
  public Variables() {
	  /**
	   * Al crear un objeto se cargan los valores desde Variables.properties
	   * En el caso que encuentra una variable de ambiente con el mismo nombre,
	   * se da prioridad al ambiente.
	   * El tipo asignado inicialmente es ("Str") - String
	   *                    
	   */
	  
	  String aux = System.getProperty("debugMode");
	  if(aux != null && aux.trim().compareToIgnoreCase("ON") == 0)
		  debugMode = "ON"; 

		Properties auxVariables = new Properties();
		try {
			// The path is relative to the working directory. Each new instance reloads the file
			// and overwrites the shared values.
			InputStream stream = new FileInputStream(new File(Paths.get("src/test/resources/Variables.properties").toString()));
			auxVariables.load(stream);
			stream.close();
		} catch (IOException e) {
			if(debugMode.compareToIgnoreCase("ON") == 0)
			 System.err.println("ATENCION: No se ha encontrado src/test/resources/Variables.properties" +
					 "No parece un problema grave, solo que no hay varaibles predefinidas");
		}
		Enumeration<?> e = auxVariables.propertyNames();
		while (e.hasMoreElements()) {
			String varName = (String) e.nextElement();
			String value   = auxVariables.getProperty(varName);
			this.assignValue(varName, value);
			// An environment variable with the same name wins over the file value.
			String envValue = System.getenv(varName);
			if(envValue != null){
				this.assignValue(varName, envValue.trim());
				if(debugMode.compareToIgnoreCase("ON") == 0)
					 System.err.println("VARIABLES.PROPERTIES: asignando x ambiente '" + varName + "'='" + envValue + "'");
			}else{
				this.assignValue(varName, value != null ? value.trim() : value);
				if(debugMode.compareToIgnoreCase("ON") == 0)
					 System.err.println("VARIABLES.PROPERTIES: asignando x variables.properties '" + varName + "'='" + value + "'");
			}
		}
}
public void setDateFormat(String argDateFormat){
	outputDateFormat  = argDateFormat;
}
	/*
	 * Se asigna un valor al variable como un string
	 */
	public void assignValue(String varName,String value){
		// Values are later used as replaceAll replacements, where "$" starts a group reference and
		// "\$" inserts a literal dollar. The three-argument form does not escape.
		value = escapeDollar(value);
		assignValue(varName,value,"Str");
		
	}
	
	/*
	 * Reemplaza cada aparicion de $ por \$
	 */
	private String escapeDollar(String original){
		String retval = "";
		for (int n=0;n < original.length();n++){
			char c = original.charAt(n);
			if(c=='$') retval = retval + "\\";
			retval = retval + c;
		}
		return retval;
	}
	/*
	 * Se asigna un valor al variable con un tipo especifico
	 */
	public void assignValue(String varName,String value,String varType){
		// References are resolved at assignment time, so later changes to a referenced variable do
		// not reach this value.
		variables.put(varName, resolveInternalValue(value));
		types.put(varName, varType);
	}
	
	public String getValue(String varName){
		return variables.get(varName);
	}
	/*
	 * Retorna el tipo de datos con el que se registro la variable
	 */
	public String getType(String varName){
		// varName must be registered, because an unknown name has no type.
		return types.get(varName).toUpperCase();
	}
	
	/*
	 * Recibe un string y reemplaza las variables contenidas
	 * en el por sus valores
	 */
	public String resolveInternalValue(String s){
		// Null gives "". Each name is used as a regex pattern after "@".
		String retVal = s;
		if(s == null) return "";
		Set<Map.Entry<String,String>> set = variables.entrySet();
		Iterator<Map.Entry<String,String>> i = set.iterator();
		while(i.hasNext()){
			Map.Entry<String,String> me = i.next();
			String varName = me.getKey();
			String value   = this.getValue(varName);
			retVal = retVal.replaceAll("@" + varName,Matcher.quoteReplacement(value));
		}
		return retVal;
	}
	
	/*
	 * Recibe un string y reemplaza las variables contenidas
	 * en el por sus valores, incluyendo las variables de tipo date
	 * convertidas al formato especificado con setDateFormat()
	 * 
	 *  Nota: para el caso que no este definido el setDateFormat
	 *        las variables de tipo date se reemplazan sin cambiar su formato.
	 */
	public String resolveAlsoTimeValue(String s) throws ParseException{
		// Null gives null here, unlike resolveInternalValue. DATE values must parse with
		// UIOperation.internalDateFormat, or this throws ParseException. Without setDateFormat
		// they are inserted unchanged.
		String retVal = s;
		if(s == null) return null;
		Set<Map.Entry<String,String>> set = variables.entrySet();
		Iterator<Map.Entry<String,String>> i = set.iterator();
		while(i.hasNext()){
			Map.Entry<String,String> me = i.next();
			String varName = me.getKey();
			String value   = this.getValue(varName);
			if(this.getType(varName).equalsIgnoreCase("DATE") && outputDateFormat != null){
				// Hacer el cambio solo si la variable es tipo fecha
				SimpleDateFormat internalFormat = 
						new SimpleDateFormat(UIOperation.internalDateFormat,UIOperation.currentLocale);
				Date auxDate = internalFormat.parse(value);
				SimpleDateFormat showFormat = 
						new SimpleDateFormat(outputDateFormat,UIOperation.currentLocale);
				value = showFormat.format(auxDate);
			}
			retVal = retVal.replaceAll("@" + varName,Matcher.quoteReplacement(value));
		}
		return retVal;
	}
}
