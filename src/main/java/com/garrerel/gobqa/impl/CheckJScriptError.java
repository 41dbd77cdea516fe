/*
 * Detects JavaScript errors in a browser driven by Selenium. initJSChecker asks for the browser
 * log at SEVERE level through the driver capabilities. getError later reads that log and returns
 * the messages that contain one of the markers listed in the constructor. A static timestamp,
 * shared by every instance, keeps a message from being reported twice.
 */
package com.garrerel.gobqa.impl;

import java.util.ArrayList;
import java.util.logging.Level;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.logging.LogEntries;
import org.openqa.selenium.logging.LogEntry;
import org.openqa.selenium.logging.LoggingPreferences;
import org.openqa.selenium.remote.DesiredCapabilities;

public class CheckJScriptError
{
	ArrayList<String > errorStrings;
	/**
	 * Shared by all instances. getError raises it to the timestamp of each entry it reports, so
	 * later calls see only newer entries.
	 */
	static long lastTimeStamp =0;
	
	
	public CheckJScriptError( )
	{
		super( );		
	errorStrings = new ArrayList<String>( );
	errorStrings.add("SyntaxError");
	errorStrings.add("EvalError");
	errorStrings.add("ReferenceError");
	errorStrings.add("RangeError");
	errorStrings.add("TypeError");
	errorStrings.add("URIError");
	errorStrings.add("Not Found"); // Recurso no encontrado
	
	}
	
	public DesiredCapabilities initJSChecker( DesiredCapabilities desiredCapabilities)
	{
		System.err.println("initJSChecker");
		
		LoggingPreferences logs = new LoggingPreferences();
		logs.enable( "browser", Level.SEVERE);
		desiredCapabilities.setCapability( "loggingPrefs", logs );
		
		return desiredCapabilities ;
	}

	


	String getError(WebDriver driver)
	{
		
		String retVal ="";
		System.err.println("getError( WebDriver driver)");
		
		 LogEntries logEntries = driver.manage().logs().get( "browser" );
		 for (LogEntry logEntry : logEntries)
		 {
			 System.err.println("LogEntry:" +logEntry.getMessage());
			
			 
			 if( logEntry.getTimestamp() > lastTimeStamp) // Solo entradas posteriores a la ultima ya informada.
			 {
				 String errorData = logEntry.getMessage();
				 for( String err : errorStrings)
				 {
					 // The comparison ignores case. For example, a message containing "typeerror"
					 // matches the marker "TypeError".
					 if( errorData.toUpperCase().contains( err.toUpperCase())) // Busco si la cadena con el posible javascript error, contine alguno de los strings que clasifican errores
					 {	            			
						 retVal = retVal + errorData+"\n";	
						 lastTimeStamp = logEntry.getTimestamp();
						 break;
					 }                       		
				 }
			 }
		 }
		 
		 // Returns null rather than an empty string when nothing matched, so callers can test for
		 // null.
		 return	retVal.compareTo("")==0 ? null : retVal;			
	}

}
