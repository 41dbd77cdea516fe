/*
 * Keeps the per-test-case log for a browser test run: OpenTrack opens a .dif text file under the
 * OutputDirectory system property, record, debug and warning append lines to it, and success or
 * fail closes it. On success the .dif file is renamed to .suc; on failure a screenshot (.png) and
 * the page source (.xml) are saved beside it and the status becomes FAIL. The open stream, the
 * case name and the screenshot counter are static, so all instances write to the same log, and a
 * new OpenTrack closes whatever log was still open. Calls must start with OpenTrack; the writing
 * methods do nothing while no log is open.
 */
package com.garrerel.gobqa.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.text.ParseException;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;

public class TestTrack {
	/**
	 * Shared by every instance; null means no log is open, which is how record, debug, warning,
	 * fail and success tell that the track is closed.
	 */
	private static PrintStream testOutput = null;	
	private static int sequence=0;
	/**
	 * Base name of every output file; stays at this placeholder until OpenTrack sets it.
	 */
	private static String currentTC = "TC_NO_SETEADO";
	/**
	 * Goes from N/A to RUNNING after OpenTrack, then to SUCCESS or FAIL; failedTest only checks
	 * for FAIL.
	 */
	private String testCaseStatus = "N/A";
	private WebDriver webdriver = null;
	private Variables variable;	
	private static String sauceLabsJobId = null;
	private static String sauceLabsUserName = null;
	private static String sauceLabsAccessKey = null;
	private boolean sauceLabsActive = false;
	
	public String difName(){
		// Joins user.dir, the root separator and OutputDirectory/name; on a Unix file system,
		// user.dir /home/qa, OutputDirectory out and case login give /home/qa/out/login.dif. The
		// sibling name methods differ only in extension.
		return System.getProperty("user.dir") + Paths.get("/").toString() 
				+  Paths.get(System.getProperty("OutputDirectory"),	"/",
				     currentTC + ".dif").toString();
	}

	public String screenshotName(){
		return System.getProperty("user.dir") + Paths.get("/").toString() 
			+ Paths.get(System.getProperty("OutputDirectory"),	"/",
					     currentTC + ".png").toString();
	}

	/**
	 * The post-increment gives each call a new file name: "login.0.png", then "login.1.png", which
	 * the suite report files under the case. The counter is static and never reset, so numbering
	 * continues across test cases.
	 */
	public String seqScreenshotName(){
		return System.getProperty("user.dir") + Paths.get("/").toString() 
				+  Paths.get(System.getProperty("OutputDirectory"),	"/",
				     currentTC + "." + sequence++ + ".png").toString();
	}

	public String SourceFileName(){
		return System.getProperty("user.dir") + Paths.get("/").toString() 
				+  Paths.get(System.getProperty("OutputDirectory"),	"/",
				     currentTC + ".xml").toString();
	}
	public String sucName(){
		return System.getProperty("user.dir") + Paths.get("/").toString() 
				+  Paths.get(System.getProperty("OutputDirectory"),	"/",
				     currentTC + ".suc").toString();
	}
	public boolean failedTest() {
		return testCaseStatus.equalsIgnoreCase("FAIL");
	}

	public void setWebdriver(WebDriver driver){
		if(driver == null) {
			// Null is rejected here, unlike in OpenTrack, which stores its driver argument
			// unchecked.
			throw new RuntimeException("Error en TestTrack: Se inicializa el webdriver con valor nulo");
		}
		webdriver = driver ;
	}

	public void OpenTrack(String testcaseName,String browser,WebDriver driver){
		 try {
			 variable = new Variables();
			 // A stream still open means the previous case never reached success or fail; a note
			 // is written to its log before it is closed.
			 if(testOutput != null){
				 testOutput.println("Un nuevo testcase esta a punto de correr." + 
				 "Chequear: Es la ultima instruccion del caso anterior 'SUCCESS'?");
					testOutput.close();
					testOutput = null;
			 } 
			 String bqaClean = System.getProperty("bqa_clean");
			 // With bqa_clean set to FALSE each run gets a name such as login_<millis>, so earlier
			 // outputs are kept; otherwise files with the same name are overwritten.
			 if(bqaClean != null && bqaClean.toUpperCase().trim().compareTo("FALSE") == 0){
				 currentTC = testcaseName + "_" + System.currentTimeMillis();   
			 }else{
				 currentTC = testcaseName;
			 }
			 webdriver = driver;
			 File outFile = new File(difName());
			 if(!outFile.exists()) {
				 outFile.createNewFile();
			 }			
			// FileOutputStream without append truncates, so reopening a case rewrites its .dif
			// from the start.
			OutputStream output = new FileOutputStream(outFile);
			testOutput = new PrintStream(output);
			if(browser != null && browser.trim().length() != 0){
			  testOutput.println("Used Browser:'" + browser + "'");
			  testOutput.println("==========================");
			}
			testCaseStatus = "RUNNING";   
			if(browser != null && browser.trim().compareToIgnoreCase("REMOTE") == 0) {
				// Si el browserEnv=REMOTE, se verifica si esta activo o no y se activa las variables
				String remoteActive = System.getenv("goBqa_RemoteActive");
				// Any value of goBqa_RemoteActive other than false (case ignored) turns remote on;
				// an unset variable turns it off.
				if(remoteActive != null && remoteActive.compareToIgnoreCase("false") != 0) {
				  setRemoteActive();
				}else {
				  setRemoteInactive();
				}
			}
			// Encaso de que el browserEnv exista, pero no sea REMOTE, que no este activo SauceLabs
			if(browser != null && browser.compareTo("") != 0 && 
					browser.compareToIgnoreCase("REMOTE") != 0) {
				sauceLabsActive = false;
			}
		} catch (IOException e) {
			System.err.println("ATENCION:Error en 'OpenTrack()' del test:" + testcaseName
			+ e.getMessage());
			e.printStackTrace();
		} 
	}
	
	public void setRemoteActive() {
			sauceLabsActive = true;		
	}
	
	public void setRemoteInactive() {
		sauceLabsActive = false;		
}
	
	public boolean isRemoteActive() {		
		return sauceLabsActive;		
}
	public void record(String keyword,String objectName, String objectType, 
			    String value, String comment){
		String resolvedValueAsDate;
		if(testOutput != null) {
			keyword = (keyword == null)? "" : keyword;
			objectName = (objectName == null)? "" : objectName;
			objectType = (objectType == null)? "" : objectType;
			value = (value == null)? "" : value;
			comment = (comment == null)? "" : comment;
			try {
				// Variable references are resolved only to show their values; the raw value is
				// still printed first. A value '@USER' resolving to 'admin' prints '@USER
				// -->(admin)', while an unchanged value adds nothing.
				resolvedValueAsDate = variable.resolveAlsoTimeValue(value);
			} catch (ParseException e) {
				resolvedValueAsDate = "Error al parsear la variable tipo DATE\n." + e.getMessage();
			}
			if(resolvedValueAsDate.compareTo(value) != 0){
				resolvedValueAsDate = " -->(" + resolvedValueAsDate + ")";
			}else{
				resolvedValueAsDate = "";
			}
			// Columns are padded to 20, 25, 10 and 40 characters; keyword 'click' (5 characters)
			// is followed by 15 spaces.
			testOutput.println(keyword + fillTabs(20,keyword.length()) + 
					objectName + fillTabs(25,objectName.length()) + objectType + fillTabs(10,objectType.length()) + 
					value + resolvedValueAsDate + (comment == null? ""  : 
						fillTabs(40,value.length() + resolvedValueAsDate.length()) + comment));
		}
	}
	
	private String fillTabs(int spaceToFill, int filledSpace) {
		String space = "                                                                                                                             ";
		// A field already at or past its width gets one space so columns stay separated; requests
		// longer than the blank literal are capped at its length.
		if(filledSpace >= spaceToFill) {
			return " ";
		}
		else if (spaceToFill - filledSpace > space.length()) {
			return space;
		}else {
		  return space.substring(0, spaceToFill - filledSpace);
		}
	}

	public void debug(String s) {
		if(s == null) s = "--empty--";
			if(testOutput != null) testOutput.println("DEBUG: " + s);
	}
	public void warning(String s){
		if(s == null) s = "--empty--";
		if(testOutput != null) {
			testOutput.println("ATENCION:");
			testOutput.println("========");
			testOutput.println(s);}
	}

	public void success(){
		if(testOutput == null) return;
		// The stream is closed before renaming so the .dif file is complete and no longer held
		// open.
		close();
		testCaseStatus = "SUCCESS";
		String sucName=sucName();
		String difName=difName();
		File target = new File (sucName);
	    // An older .suc of the same case is removed first, since renameTo may fail when the target
	    // exists.
	    if (target.exists() && target.canWrite())
	    	target.delete();

	    boolean result = new File(difName).renameTo(target);
	    if(!result)
	    	throw new RuntimeException("No se pudo cambiar '" + difName() + "' a '" + sucName + "'");
			 
	}
	/**
	 * Returns the error rather than throwing it so callers can write 'throw track.fail(...)', as
	 * TimeResolve.getAddTime does.
	 */
	public AssertionError fail(String s){
		if(s == null) s = "-empty-";
		printFailHeader();
		if(testOutput != null)	testOutput.println(s);
		fail();
		return new AssertionError(s);
	}

	public void fail(Exception e){
		printFailHeader();
		if(testOutput != null) {
			testOutput.println(e.getMessage() == null ? "" : e.getMessage());
			testOutput.println("Causa:");
			testOutput.println(e.getCause() == null ? "Desconocida" : e.getCause());
		}
		fail();
	}
	
	/**
	 * Each capture step catches its own exception, so one failure still lets the other run and the
	 * status still becomes FAIL. Their errors reach the log through debug while the stream is
	 * open, which is why close comes last.
	 */
	public void fail(){
		try {
			getscreenshot();
		} catch (Exception e) {
			debug("No se pudo tomar el screenshot. Tiro excepcion:" + e.getMessage());
			e.printStackTrace();
		}
		try {
			saveSource();
		} catch (Exception e) {
			debug("No se pudo grabar el fuente de la pagina. Tiro excepcion:" + e.getMessage());
			e.printStackTrace();
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		testCaseStatus = "FAIL";
		close();
	}
	public void setSauceLabsId(String sauceLabsId) {
		if(sauceLabsId != null) {
		  // Also stored as the variable JOB_ID, so '@JOB_ID' in later values resolves to it; a
		  // null id is ignored.
		  variable.assignValue("JOB_ID", sauceLabsId);
		  TestTrack.sauceLabsJobId = sauceLabsId;
		}
	}
	public String getSauceLabsId() {
		return TestTrack.sauceLabsJobId;
	}
	
	public void saveSource() throws Exception{
		FileUtils.writeStringToFile(new File(SourceFileName()), 
				                    webdriver.getPageSource());
	}

	public void getscreenshot() throws Exception {
		if(webdriver == null){
			throw new Exception("Error: Se ha llamado al TestTrack.getScreenshot() sin haber inicializado el objeto Track.\n"+
		"Posiblemente track.fail() sin un open previo.");
		}
		// Selenium writes the capture to a temporary file, which is copied to <case>.png,
		// replacing any earlier capture for the case.
		File scrFile = ((TakesScreenshot)webdriver).getScreenshotAs(OutputType.FILE);
		FileUtils.copyFile(scrFile, new File(screenshotName()));
	}
	
	public void getSeqScreenShot() throws Exception {
		File scrFile = ((TakesScreenshot)webdriver).getScreenshotAs(OutputType.FILE);
		// Unlike getscreenshot, each call makes a new numbered file, so a case can keep several
		// captures.
		FileUtils.copyFile(scrFile, new File(seqScreenshotName()));
	}

	private void printFailHeader() {
		if(testOutput != null){
			testOutput.println("");
			testOutput.println("ERROR durante la ejecucion del ultimo comando impreso. "+
		              "Revise esa instruccion");
			testOutput.println("=============================================================================");
		}
	}
	public void close() {
		// Repeated calls do nothing once the stream is null.
		if(testOutput != null) {
			testOutput.close();
			testOutput = null;
		}
	}
	public String getSauceLabsUserName() {
		return sauceLabsUserName;
	}
	public void setSauceLabsUserName(String sauceLabsUserName) {
		// The credentials are static, so a value set through any instance is seen by all.
		TestTrack.sauceLabsUserName = sauceLabsUserName;
	}
	public String getSauceLabsAccessKey() {
		return sauceLabsAccessKey;
	}
	public void setSauceLabsAccessKey(String sauceLabsAccessKey) {
		TestTrack.sauceLabsAccessKey = sauceLabsAccessKey;
	}
}
