/*
 * Runs one keyword-driven test step at a time against a Selenium WebDriver. perform trims and
 * upper-cases the operation name, dispatches it to a cmd* handler, checks the browser console in
 * pedantic mode, and then sleeps defaultSleep unless the handler cleared needToSleep. Element
 * lookups go through getObject, which turns a properties-file name into a By, then through
 * buscarElemento, which retries up to tolerancia times and waits out any WaitMsgList busy
 * indicator. Variables, datasets, DB connections, the REST client, the saved tab handle, the
 * locale and the number formats are static, so they are shared across instances and carry over
 * between steps. Commands therefore depend on order: DbConnect before DbQuery or DbWaitUntil, a
 * REST call before REST_ASSIGN, and SwitchTab before SwitchTabBack.
 */
package com.garrerel.gobqa.impl;

import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.script.ScriptException;

import org.openqa.selenium.By;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.WebDriverWait;

public class UIOperation {
	/**
	 * Browser every command acts on. It can be null at construction, in which case the implicit
	 * wait is not set.
	 */
	WebDriver driver;
	/**
	 * Window handle saved by SwitchTab and swapped by SwitchTabBack. It is static and starts
	 * empty, and the empty value is how SwitchTabBack detects that no switch has happened.
	 */
	static String oldTab="";
	WebDriver oldFrame=null;
	/**
	 * Locale used to parse and format dates in the time comparisons and DATE assignments.
	 * SetDateLocale replaces it for all later steps.
	 */
	static Locale currentLocale=Locale.getDefault();
	/**
	 * Pattern in which DATE variables are stored. It is also the default parse pattern for
	 * TimeResolve when no format is given.
	 */
	static String internalDateFormat="dd/MM/yyyy HH:mm:ss z";
	/**
	 * Decimal separator passed to Utils when MATH expressions are converted. It is accepted only
	 * as ",", ".", COMMA or POINT, either from the system property or from SetDecimalPoint.
	 */
	static String decimalPoint=".";
	/**
	 * Format applied to MATH results. SetNumberFormat replaces it, and the value persists for the
	 * rest of the run.
	 */
	static String externalNumberFormat="%.2f";
	/**
	 * Read from goBqa_remoteDvrUserName and goBqa_remoteDvrAccessKey in the constructor. Both are
	 * placed in the default job-status URL built by sauceLabsSuccessTest.
	 */
	static String remoteDvrUserName="";
	static String remoteDvrAccessKey="";
	/**
	 * Read lazily from the dbRetryTime property on the first DbWaitUntil. It is parsed as a long
	 * and passed as the retry interval to DataConnection.waitUntil.
	 */
	static String dbRetryTime=null;
	/**
	 * Both are set only when Personality is PEDANTIC. After every step, consoleErr then reads the
	 * browser log, and any output fails the test.
	 */
	boolean checkErrConsole = false;
	CheckJScriptError consoleErr;
	/**
	 * Seconds that Wait sleeps when its value is empty.
	 */
	int expressWait;
	/**
	 * Milliseconds slept after each step that leaves needToSleep true. GoToUrl additionally sleeps
	 * twice this amount.
	 */
	int defaultSleep;
	/**
	 * One second, in milliseconds. It is the interval between retries in element searches, content
	 * polling and IsAlive.
	 */
	public static final long STANDARD_PACE = 1000;
	/**
	 * Cleared by VieneConRimbin when a GoToUrl target matches no listed substring. Once the step
	 * counter passes RufiaDelParanake, perform then turns every step into NONE.
	 */
	static boolean paranake = true;
	/**
	 * When on, perform logs the current URL each time it differs from lastUrl.
	 */
	static boolean recordCoverage=false;
	/**
	 * When true, clicks and double clicks first scroll the target into view, and every found
	 * element is also scrolled to.
	 */
	static boolean scrollAndClick = false;
	private static String lastUrl = "";
	/**
	 * Static counter of perform calls shared by all instances. It is compared against
	 * RufiaDelParanake.
	 */
	private static long performedSteps = 0;
	private String NULL_OP = "NONE";
	private int RufiaDelParanake = 100;
	/**
	 * Load-time limit in seconds for CheckLoadTime when the step gives none. Values of zero or
	 * less are replaced by 9 in the constructor.
	 */
	private Double defaultLimit;
	/**
	 * Seconds used for the driver's implicit wait and for the per-step WebDriverWait. It is 0 when
	 * the timeout property is missing.
	 */
	private int timeOut;
	/**
	 * Variable store shared by all steps. Most values from the test sheet are resolved through it
	 * before use.
	 */
	private static Variables variables = new Variables();
	/**
	 * Both lists are searched by case-insensitive name, so names must be unique ignoring case.
	 */
	private static ArrayList<DataSet> dataSetCollection=new ArrayList<DataSet>();
	private static ArrayList<DataConnection> dbConnections=new ArrayList<DataConnection>();
	private TestTrack track;
	/**
	 * The single REST client, shared by all instances. It holds the last response that REST_ASSIGN
	 * and CONTAINS FROM_LAST_REST_RESPONSE read.
	 */
	private static RestOperations restOperations=null;
	/**
	 * Busy-indicator entries of the form type:name, loaded once from the WaitMsgList property on
	 * the first perform.
	 */
	private List<String> waitMsgList=null;
	private static MathEval mathEval = null;
	/**
	 * Number of lookup attempts, each about one second apart. It defaults to 10 when the property
	 * is missing, and it is static, so the last constructed instance sets it.
	 */
	private static int tolerancia;
	private String debugMode="OFF";
	/**
	 * Domain substrings returned by CheckLicense, which VieneConRimbin accepts in addition to its
	 * built-in list.
	 */
	private List<String> licencedDomains=null;
	
	private static final String CHAR_LIST =
			"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	
	/**
	 * generateRandomString alternates between the vowel and consonant lists, so random strings
	 * come out as consonant-vowel pairs.
	 */
	private static final String VOCALES_LIST =
			"aeiouAEIOU";
	private static final String CONSONANTES_LIST = 
			"bcdfghjklmnpqrstvwxyzBCDFGHJKLMNPQRSTVWXYZ";
	
	private static final String INTEGER_LIST = 
			"0123456789";
	
	/**
	 * Length of every random letter string and random digit string.
	 */
	private static final int RANDOM_STRING_LENGTH = 30;
			
	/**
	 * Reads its configuration from system properties. It throws RuntimeException when
	 * defaultExpressWait, defaultSleep or defaultLimit is missing or empty, or when decimalPoint
	 * has a value other than the four accepted forms. A non-numeric number property makes valueOf
	 * or parseDouble throw NumberFormatException.
	 */
	public UIOperation(WebDriver driver) {
		this.driver = driver;
		String aux;
		
		if ((aux=System.getProperty("defaultExpressWait")) != null && "".compareTo(aux) != 0)  
			expressWait = Integer.valueOf(aux);
		else throw new RuntimeException("La property 'defaultExpressWait' no definidia en archivo de configuracion ´system.properties'");
		if ((aux=System.getProperty("defaultSleep")) != null && "".compareTo(aux) != 0)
			defaultSleep = Integer.valueOf(aux);
		else throw new RuntimeException("La property 'defaultSleep' no definidia en archivo de configuracion ´system.properties'");
		if ((aux=System.getProperty("defaultLimit")) != null && "".compareTo(aux) != 0)
			defaultLimit=Double.parseDouble(aux);
		else throw new RuntimeException("La property 'defaultLimit' no definidia en archivo de configuracion ´system.properties'");
		
		if ((aux = System.getProperty("decimalPoint")) != null && "".compareTo(aux)!=0 ){
			// The property value is kept trimmed but not upper-cased, unlike the value stored by
			// SetDecimalPoint.
			decimalPoint = aux.trim();
			if(	decimalPoint.compareTo(",") != 0 &&
				decimalPoint.compareTo(".") != 0 &&
				decimalPoint.toUpperCase().compareTo("COMMA") != 0 &&
				decimalPoint.toUpperCase().compareTo("POINT") != 0 ){
				throw new RuntimeException("Property 'decimalPoint' definida en el archivo 'system.properties' o el ambiente no es ni 'Comma' ni 'Point'");
			}
		}
		
		// Lectura de los dominios licenciados
		if (licencedDomains == null) licencedDomains = new CheckLicense(track).readLicence();
		
		// An unset timeout leaves timeOut at 0. The implicit wait is then not configured, and the
		// per-step WebDriverWait gets zero seconds.
		if ((aux=System.getProperty("timeout")) != null && "".compareTo(aux) != 0)  
			timeOut = Integer.parseInt(aux);
		else timeOut = 0;
		
		// A missing tolerancia falls back to 10 attempts, with a warning on stderr.
		if ((aux=System.getProperty("tolerancia")) != null && "".compareTo(aux) != 0)  
			tolerancia = Integer.valueOf(aux);
		else {
			System.err.println("Valor de la propiedad 'tolerancia' no definida. Se asumen 10 segundos");
			tolerancia = 10;
		}
		
		if (driver != null && timeOut != 0)
			driver.manage().timeouts().implicitlyWait(timeOut, TimeUnit.SECONDS);
		
		// scrollAndClick is static and only overwritten when the property exists. Any value other
		// than TRUE, ignoring case, turns it off.
		if ((aux=System.getProperty("scrollAndClick")) != null ) {
			scrollAndClick = aux.equalsIgnoreCase("TRUE");
		}
		
		// recordCoverage is reset on every construction, so only the current property value
		// counts.
		recordCoverage=false;
		if ((aux=System.getProperty("recordCoverage")) != null && "".compareTo(aux) != 0)  
			recordCoverage=(aux.compareToIgnoreCase("true")==0);
		
		// The check runs after parsing, so a configured 0 or -5 becomes 9 seconds.
		if ( defaultLimit <= 0.0) {
			defaultLimit = 9.0;
			System.err.println("ATENCION: La variable 'defaultLimit' (definida en arch. system.properties) tiene un valor 0 o negativo. Se usa valor por defecto 9 segundos");
		}

		remoteDvrAccessKey=System.getProperty("goBqa_remoteDvrAccessKey");
		remoteDvrUserName=System.getProperty("goBqa_remoteDvrUserName");
		
		// Only the exact word PEDANTIC, trimmed and ignoring case, enables the console-error
		// check.
		String personality=System.getProperty("Personality");
		if (personality != null && personality.trim()
							.compareToIgnoreCase("PEDANTIC")==0){
			this.checkErrConsole=true;
			consoleErr= new CheckJScriptError();
		}
		if ((aux = System.getProperty("debugMode")) != null && aux.trim().compareToIgnoreCase("ON")==0){
			this.debugMode="ON";
		}
	}

	/**
	 * Executes a single test step. Blank, null and #-prefixed operations become NONE, and names
	 * are trimmed and upper-cased before dispatch. Any exception from a handler is caught and
	 * rethrown through track.fail, with its message and cause added.
	 */
	public void perform(Properties p, String proposedOperation,
			String objectName, String objectType, String value,TestTrack trackArg) throws Exception {
		
		String operation=proposedOperation;
		boolean needToSleep=true;
		
		// The counter is post-incremented, so the comparison sees its old value. Steps are only
		// replaced once paranake is false and more than 100 calls have been counted.
		if (performedSteps++ > RufiaDelParanake && !paranake)
			operation = NULL_OP;

		
		// Loaded only on the first call for this instance. The split trims spaces around commas,
		// so "CSS:spinner , ID:busy" yields "CSS:spinner" and "ID:busy".
		if (waitMsgList == null) {
			String waitMsgStr = p.getProperty("WaitMsgList"); 
			if (waitMsgStr != null){
				waitMsgList = Arrays.asList(waitMsgStr.split("\\s*,\\s*"));
			}
		}
		// track is replaced on every step, which is why the helpers call setTrack on REST, DB and
		// dataset objects before using them.
		track = trackArg;
		WebElement weAux = null;
		WebDriverWait wait = new WebDriverWait(driver, timeOut);
		// A whitespace-only operation passes this test. It trims to an empty string below, reaches
		// the default case, and is skipped without failing because its length is 0.
		if (operation == null || operation.compareTo("") == 0 || operation.charAt(0)=='#')
			operation = NULL_OP;
		if (objectName == null) objectName = "";
		objectName = objectName.trim();
		if(value!=null) value = value.trim();
		if(objectType!=null) objectType = objectType.trim();
		try {
			operation = operation.trim().toUpperCase();
			// Logs the URL once each time it changes, comparing it with the static lastUrl.
			if(recordCoverage && lastUrl.compareTo(driver.getCurrentUrl()) != 0 ) {
				lastUrl = driver.getCurrentUrl();
				track.debug("URL:"+lastUrl);
			}
			switch (operation) {
			case "BREAKPOINT": 
				needToSleep=false;
				break;
			
			// The value is passed straight to Variables.setDateFormat, without variable
			// resolution.
			case "SETDATEFORMAT":
				variables.setDateFormat(value);
				needToSleep=false;
				break;
				
			case "ISCHECKBOXSELECTED":
			case "ISCHECKBOXUNSELECTED":
				cmdCheckBoxSelected(p, objectName,
						objectType, wait, value,
						operation.compareToIgnoreCase("ISCHECKBOXSELECTED") == 0);
				needToSleep=false;
				break;

			case "SETCHECKBOXSELECTED":
			case "SETCHECKBOXUNSELECTED":
				cmdSetCheckBox(p, objectName, objectType, wait,
						value, operation.compareToIgnoreCase("SETCHECKBOXSELECTED") == 0);
				needToSleep=false;
				break;

			case "SETCOOKIE":
				cmdSetCookie(p, objectName, objectType, wait,
						value);
				needToSleep=false;
				break;

			// Stores the value upper-cased, so "comma" becomes COMMA, while "," and "." stay as
			// they are.
			case "SETDECIMALPOINT":
				if( value.trim().compareTo(",") != 0 &&
						value.trim().compareTo(".") != 0 &&
						value.trim().toUpperCase().compareTo("COMMA") != 0 &&
						value.trim().toUpperCase().compareTo("POINT") != 0 ){
						track.fail("SetDecimalPoint tiene que ser o 'Comma' o 'Point'. Valor obtenido:"+value);
					}
					else decimalPoint=value.trim().toUpperCase();				
				needToSleep=false;
				break;
				
			case "SETNUMBERFORMAT":
				externalNumberFormat = value.trim();
				needToSleep=false;
				break;
				
			case "WAITUNTILDISAPEAR":
				cmdWaitUntilDisapear(p,objectName, objectType,value);
				break;
				
			case "CLICK":
				cmdClick(p,objectName, objectType, wait);
				break;
				
			case "CLICKIFISTHERE":
			case "JSCLICKIFISTHERE":
				cmdClickIfIsThere(operation, p,objectName, objectType, value);
				break;
				
			case "PRINTSCREEN":
				track.getSeqScreenShot();
				break;
				
			case "REST": // Invocar un servicio REST
				// The REST target name is resolved with resolveInternalValue only, while the value
				// also gets date resolution.
				cmdRest(p,variables.resolveInternalValue(objectName),objectType,variables.resolveAlsoTimeValue(value));
				needToSleep=false;
				break;
				
			case "REST_ASSIGN":
				cmdRestAssign(p,variables.resolveAlsoTimeValue(objectName), objectType,value);
				needToSleep=false;
				break;
			
			case "CONTAINS":
			case "NOT_CONTAINS":
				cmdEvaluateContent(p, objectName,objectType, value, operation);
				needToSleep=false;
				break;
				
				
			case "SCROLL":
				cmdScroll(p,objectName, objectType, wait, value);
				break;
				
			case "SWITCHTAB":
				cmdSwitch(p,objectName,objectType,wait,value);
				break;
				
			case "SWITCHTABBACK":
				cmdSwitchBack(p, objectName, objectType, wait, value);
				break;

			case "IFRAMESWITCH":
				cmdIframeSwitch(p, objectName, objectType, wait, value);
				break;
			
			case "IFRAMEDEFAULT":
				cmdIframeDefault(p, objectName, objectType, wait, value);
				break;
				
			case "SETDATELOCALE":
				cmdSetDatelocale(p, objectName, objectType, wait, value);
				needToSleep=false;
				break;
				
			case "VALUEISBEFORE":
			case "VALUEISAFTER":
			case "VALUEISSIMULTANEOUS":
			case "VALUEISBEFOREOREQUAL":
			case "VALUEISAFTEROREQUAL":
				cmdIsTime(p, operation, objectName ,objectType,wait, value);
				needToSleep=false;
				break;
				
			case "PAGESCROLL":
				cmdpageScroll(value);
				needToSleep=false;
				break;
				
			case "SCROLLANDCLICK":
				cmdScrollAndClick(p, objectName, objectType, wait, value);
				break;
				
			case "SCROLLTOELEMENT":
				cmdScrollToElement(p, objectName, objectType, wait, value);
				needToSleep=false;
				break;
				
			case "DOUBLECLICK":
				cmdDblClick(p, objectName, objectType, wait);
				break;
				
			case "CHECKLOADTIME":
				cmdCheckLoadTime(value);
				needToSleep=false;
				break;
				
			case "JSCLICK":
				cmdJavaScriptClick(p,objectName,objectType,wait);
				break;
				
			case "ADDTEXTTAB":
			case "WRITETEXTTAB":
			case "WRITETEXT":
			case "SETTEXT":
			case "SETTEXTTAB":
			case "SETTEXTENTER":
			case "SETTEXTANDSEARCH":
			case "WRITETEXTENTER":
				cmdSetText(p, operation, objectName, objectType, value, wait);
				break;
				
			case "UPLOAD": //Subir un archivo
				cmdUpload(p, objectName, objectType, value, wait);
				break;
				
			case "CAPTUREVALUE":
				cmdCaptureValue(p, objectName, objectType, value, wait);
				needToSleep = false;
				break;
				
			case "CAPTUREURL":
				cmdCaptureURL(p, objectName, objectType, value, wait);
				needToSleep = false;
				break;
				
			case "ASSIGN":
				cmdAssign(objectName, objectType,  value);
				needToSleep=false;
				break;
				
			case "ISEMPTY":
				cmdIsEmpty(p, operation, objectName, objectType);
				needToSleep=false;
				break;
				
			case "ISNOTEMPTY":
				cmdIsNotEmpty(p, operation, objectName, objectType);
				needToSleep=false;
				break;
				
			// With both object columns empty, TAB goes to whatever element currently has focus.
			case "TAB": 
					if ( (objectName==null || objectName.trim().isEmpty()) &&
							(objectType == null || objectType.trim().isEmpty())){
						weAux = driver.switchTo().activeElement();
					}
					else {
						weAux = buscarElemento(driver, getObject(p, objectName, objectType), p);
					}
					weAux.sendKeys(Keys.TAB);
					break;
					
			case "GOTOURL":
				// The resolved value is first looked up as a property key. If no such key exists,
				// it is used literally as the URL.
				value = variables.resolveAlsoTimeValue(value);
				String url=p.getProperty(value);
				if (url==null) url = value;
				track.debug("                                                ---->"+url);
				// Every URL passes through VieneConRimbin, which can clear paranake but always
				// returns the URL unchanged.
				driver.get(VieneConRimbin(url));
				// needToSleep stays true here, so GoToUrl sleeps three times defaultSleep in
				// total.
				Thread.sleep(defaultSleep * 2);
				break;

			case "GETTEXT":
			case "GETTEXTIGNORECASE":
				cmdValidarContenido(p,objectName,objectType,value,wait, (operation.equalsIgnoreCase("GETTEXTIGNORECASE")));
				needToSleep=false;		
				break;
					
			case "GETSELECTEDOPTION":
			case "GETSELECTEDOPTIONIGNORECASE":
				cmdGetSelectedOption(p, objectName,objectType,value,wait, (operation.equalsIgnoreCase("GETSELECTEDOPTIONIGNORECASE")));
				needToSleep=false;		
				break;
					
			case "GETNUMBERS":
				cmdValidarNumbers(p,objectName,objectType,value,wait);
				needToSleep=false;		
				break;
				
			case "SETSELECTOPTION":
			case "SETSELECTOPTIONIGNORECASE":
				cmdSetSelectOption(p,objectName, objectType, value, wait, (operation.equalsIgnoreCase("SETSELECTOPTIONIGNORECASE")));
				break;
				
			case "SETSELECTOPTIONBYVALUE":
				cmdSetSelectOptionByValue(p,objectName, objectType, value, wait, (operation.equalsIgnoreCase("SETSELECTOPTIONIGNORECASE")));
				break;
				
			// The lookup result is discarded. The step passes unless buscarElemento throws after
			// its tolerancia attempts.
			case "ISTHERE":
					buscarElemento(driver, getObject(p, objectName, objectType), p);
					needToSleep=false;
					break;
					
			case "ISNOTTHERE":
					cmdIsNotThere(p,operation, objectName, objectType);
					needToSleep=false;
					break;
					
			case "ISALIVE":
				cmdIsAlive(p,operation, objectName, objectType,value);
				needToSleep=false;
				break;
				
			case "TEXTNOTTHEREIGNORECASE":
			case "TEXTNOTTHERE":
				cmdTextNotThere(p, objectName,objectType,value, wait,
						(operation.equalsIgnoreCase("TEXTNOTTHEREIGNORECASE")) );
				needToSleep=false;
				break;
					
			case "WAIT":
					cmdWait(value);
					needToSleep=false;
					break;
			
			case "MAXIMIZE":
				track.debug("                                                       ---->'MAXIMIZE' DEPRECATED");
				driver.manage().window().maximize();
				break;
				
			case "HOVER":
					cmdHover(p,objectName,objectType,wait);
					break;
					
			case "REFRESH":
					driver.navigate().refresh();
					Thread.sleep(STANDARD_PACE);
					break;
					
			case "PRINT": 
					String aux=variables.resolveAlsoTimeValue(value);
					track.debug((aux == null)? "(Sin Valor)" : aux);
					needToSleep=false;
					break;
					
			// With a remote driver, the job is reported as passed before track.success is called.
			case "SUCCESS":
				if(track.isRemoteActive()){
					String id = ((RemoteWebDriver) driver).getSessionId()
							.toString();
					if(id != null){
						sauceLabsSuccessTest(id, p);
					}
					else track.debug("ATENCION: Teniendo RemoteWebDriver activo, no se obtuvo el ID de la sesion remota para setear el estado como exitoso");
				}
				track.success();
				needToSleep=false;
				break;
				
				/*********************************************************
				 *	DB Connection section
				 **********************************************************/
			case "DBCONNECT":
				cmdDbConnect(p, objectName,objectType, value);
				needToSleep=false;
				break;
				
			case "DBQUERY":
				cmdDbQuery(p, objectName,objectType, value);
				needToSleep=false;
				break;
			
			case "DBWAITUNTIL":
				cmdDbWaitUntil(p, objectName,objectType, value);
				needToSleep=false;
				break;
					
				/****************************************************************************************************************************/		
			case "NONE":
					needToSleep=false;
					break;

			// An empty operation is skipped without failing. Any other unmatched name fails as an
			// unknown command.
			default:   if (operation.length() != 0) throw track.fail("Comando:'" + operation + "' No reconocido.");	
			}
			// Runs after every dispatched command, including NONE, whenever pedantic mode is on.
			if (checkErrConsole) {
				String output = consoleErr.getError(driver);
				if ( output != null){
					track.fail("Error en el log del browser:\n"+output);
				}
			}
		} catch (Exception e) {
			// The original exception's message and cause are kept in the text, but the exception
			// itself is not chained.
			throw track.fail("Error ejecutando Test Case.\nMensaje:" + e.getMessage()
					+"\nCausa:" + e.getCause());
		}
		// A defaultSleep of 0 disables the post-step pause entirely.
		if(defaultSleep != 0 && needToSleep == true){ 
			Thread.sleep(defaultSleep);
		}
	}

	/**
	 * Two REST calls in order: the first sets the request body, and the second sends the PUT to
	 * the job URL. The PUT therefore carries the body set just before. The default URL embeds the
	 * configured user name and access key.
	 */
	private void sauceLabsSuccessTest(String JobId, Properties p){
		//Registrar el status del Test como Pass-Exitoso para Sauce Labs
		cmdRest(p,"","BODY","{passed: true}");
		// goBqa_remoteJobsUrl points at another job-status service; by default SauceLabs'.
		cmdRest(p, "", "PUT", System.getProperty("goBqa_remoteJobsUrl", "https://"+remoteDvrUserName+":"+remoteDvrAccessKey + "@saucelabs.com/rest/v1/")+ remoteDvrUserName+"/jobs/"+JobId);
	}

	public boolean getParanake() {
		return paranake;
	}
	
	/**
	 * Funcion para ejecutar un comando REST a traves de RestOperations.
	 * Si no existe una instancia previa, o el objectType es 'REST', se crea una nueva.
	 * 
	 * @param p 	Properties del test
	 * @param objectName	Nombre del objeto
	 * @param objectType	Tipo de comando REST
	 * @param value	Valor del comando
	 */
	private void cmdRest(Properties p, String objectName, String objectType,
			String value) {
		// The value is resolved before use, and a date-parse error ends the command. A fresh
		// RestOperations is built when none exists or when the type is REST, which discards the
		// previous response. Any other type reuses the existing client.
		try {
			value = variables.resolveAlsoTimeValue(value);
		} catch (ParseException e) {
			track.fail("Error en manejo de output de variable Date.\n"+e.getMessage());
			return;
		}
		if(restOperations == null || objectType.compareToIgnoreCase("REST")==0) { 
			//el problema de construir una variable REST de esta forma es que luego no se puede hacer REST_ASSIGN pues la variable se pisa.
			restOperations = new RestOperations(track);
			track.debug("REST operations created");
		}
		// The client may have been created in an earlier step, so it receives the current step's
		// track.
		restOperations.setTrack(track);
		restOperations.processCmd(p,objectName,objectType,value);
	}
	
	/**
	 * Funcion para generar una conexion a base de datos
	 * 
	 * objectName:		Es el nombre con el que se acceda a esta conexion desde otros casos
	 * objectType:		Existe solo para compatibilidad con otros comandos, su contenido es irrelevante
	 * value:			Es el nombre del archivo a usar para la conexion.
	 */
	private void cmdDbConnect(Properties p,String dataConnectName, String objectType,
			String fileName) {
		// Registers a named connection for the whole run. A name already present, compared
		// ignoring case, is rejected and nothing is added.
		for (int i=0; i < dbConnections.size(); i++){
			if (dbConnections.get(i).getConnectionName()
					.compareToIgnoreCase(dataConnectName)==0){
				track.fail("Ya existe una conexion a base de datos en esta suite de nombre:"+dataConnectName);
				return;
			}
		}
		// The DataConnection is created with the file name, and that name is how DbQuery,
		// DbWaitUntil and DataSet assignments find it later.
		dbConnections.add(new DataConnection(dataConnectName, fileName,track));
	}

	/**
	 * Funcion para fijar el query actual de una conexion a base de datos
	 * 
	 * objectName:		Es el nombre de la conexion
	 * objectType:		Existe solo para compatibilidad con otros comandos, su contenido es irrelevante
	 * value:			Es el query
	 */
	private void cmdDbQuery(Properties p,String dataConnectName, String objectType,
			String query) {
		// Finds the connection by case-insensitive name and sets its current query. An unknown
		// name fails before any query is set.
		int indx=0;
		boolean dbfound=false;
		for (int i=0; i < dbConnections.size(); i++){
			if (dbConnections.get(i).getConnectionName()
					.compareToIgnoreCase(dataConnectName)==0){
				dbfound=true;
				indx=i;
				break;
			}
		}
		if (!dbfound) {
			track.fail("No se ha encontrado una conexion a base de datos con el nombre:'"+dataConnectName+"'");
			return;
		}
		try {
			dbConnections.get(indx).setTrack(track);
			dbConnections.get(indx).setCurrentQuery(query);
		} catch (SQLException e) {
			track.fail("Error al setear el query.\n"+e.getMessage());
		}
	}

	/**
	 * Funcion para esperar el resultado de un query
	 * 
	 * objectName:		Es el nombre de la conexion
	 * objectType:		TimeOut=10s Siendo el tiempo para la espera el valor indicado
	 * 						m=minutos, s=segundos
	 * value:			Es el query 
	 */
	private void cmdDbWaitUntil(Properties p,String dataConnectName, String objectType,
			String query) {
		// Parses the timeout from objectType, finds the connection, then asks it to wait for the
		// query with that timeout in seconds. dbRetryTime is passed as the retry interval.
		long dbTimeOut=0;
		int indxAux;
		if (dbRetryTime == null)
			dbRetryTime = System.getProperty("dbRetryTime");
		
		if (objectType.toUpperCase().contains("TIMEOUT")){
			// Short-circuit evaluation matters here: when ":" is present, the "=" search is
			// skipped and indxAux keeps the colon position.
			if(	(indxAux = objectType.indexOf(":")) == -1 &&
				(indxAux = objectType.indexOf("=")) == -1 ){
				track.fail("DbWaitUntil: Luego del TimeOut, "
						+ "se debe indicar un '=' o ':' y luego el tiempo total de espera en minutos o segundos\n"+
						"Se encontró:"+objectType);
				return;
			}}
		else {
			track.fail("DbWaitUntil: Se debe indicar el timeout para esperar "
					+"el resultado del query en la columna ObjectType.\n"+
					" por Ej:  'TimeOut=10m'");
			return;
		}
		// Worked example: TimeOut=10m gives auxTime "10m", an M at index 2, the digits "10", and
		// 600 seconds. TimeOut:45s gives 45 seconds.
		String auxTime = objectType.substring(indxAux+1);
		// M is checked before S, so a suffix containing both letters is read as minutes.
		if ((indxAux = auxTime.toUpperCase().indexOf("M")) != -1 ){
			// Tiempo en minutos
			dbTimeOut = Long.parseLong(auxTime.toUpperCase().substring(0,indxAux));
			dbTimeOut = dbTimeOut * 60; // Lo transformo a segundos
		} else if ((indxAux = auxTime.toUpperCase().indexOf("S")) != -1 ){
			// Tiempo en segundos
			dbTimeOut = Long.parseLong(auxTime.toUpperCase().substring(0,indxAux));
		} else {
			track.fail("DbWaitUntil: Las unidades de tiempo aceptadas para el timeout son 's' o 'm'\nSe recibió: "+auxTime);
			return ;
		}
		
		int indx=0;
		boolean dbfound=false;
		for (int i=0; i < dbConnections.size(); i++){
			if (dbConnections.get(i).getConnectionName()
					.compareToIgnoreCase(dataConnectName)==0){
				dbfound=true;
				indx=i;
				break;
			}
		}
		if (!dbfound) {
			track.fail("No se ha encontrado una conexion a base de datos con el nombre:'"+dataConnectName+"'");
			return;
		}
		try {
			dbConnections.get(indx).setTrack(track);
			// dbRetryTime is parsed here on every call.
			dbConnections.get(indx).waitUntil(query,dbTimeOut,Long.parseLong(dbRetryTime));
		} catch (SQLException e) {
			track.fail("Error en el comando DbWaitUntil. \n"+e.getMessage());
		}
	}

	/**
	 * Asigna a una nueva variable un valor de la ultima respuesta REST
	 * 
	 * @param p				properties
	 * @param newVariable	Es el nombre de la nueva VARIABLE a crear
	 * @param objectType	El tipo de dato a asignar
	 * @param jsonKey		La llave a buscar en la respuesta
	 */
	private void cmdRestAssign(Properties p, String newVariable,String objectType,
					String jsonKey)  {
		// Resolves the JSON key, then copies the matching value from the last REST response into
		// newVariable. It fails if no REST call has been made yet in the run.
		try {
			jsonKey = variables.resolveAlsoTimeValue(jsonKey);
		} catch (ParseException e) {
			track.fail("Error al procesar variable tipo DATE.\n"+e.getMessage());
			return;
		}
		if(restOperations == null){
			track.fail("Se intenta la consulta de un resultado REST sin haber invocado una operacion previamente");
			return;
		}
		restOperations.setTrack(track);
		restOperations.assignValue(p, newVariable,objectType,jsonKey, variables);
	}

	/**
	 * Checks the last REST response for the value according to evaluation (CONTAINS or
	 * NOT_CONTAINS). It needs a previous REST call, exactly like REST_ASSIGN.
	 */
	private void cmdRestEvalContains(Properties p,String objectName, String objectType,
			String value, String evaluation){
		try {
			value = variables.resolveAlsoTimeValue(value);
		} catch (ParseException e) {
			track.fail("Error en el manejo de variable tipo DATE.\n"+e.getMessage());
			return;
		}
		if(restOperations == null){
			track.fail("Se intenta la consulta de un resultado REST sin haber invocado una operacion previamente");
			return;
		}
		restOperations.setTrack(track);
		restOperations.evalContent(value,objectType,evaluation);
	}

	/**
	 * Scrolls the element so its top aligns with the viewport, then clicks it natively. Unlike
	 * cmdClick, there is no JavaScript fallback.
	 */
	private void cmdScrollAndClick(Properties p, String objectName,
			String objectType, WebDriverWait wait, String value) throws Exception {
		JavascriptExecutor jse = (JavascriptExecutor)driver;
		WebElement weAux = buscarElemento(driver, getObject(p, objectName, objectType), p);
		jse.executeScript("arguments[0].scrollIntoView(true);", weAux);
		weAux.click();
	}

	/**
	 * Only reports: it fails when the checkbox state differs from the expected state, and never
	 * changes it.
	 */
	private void cmdCheckBoxSelected(Properties p, String objectName,
									String objectType, WebDriverWait wait, String value, boolean searchSelected)
									throws Exception {
		WebElement weAux = buscarElemento(driver, getObject(p, objectName, objectType), p);		
		if (searchSelected && !weAux.isSelected())
			track.fail("Error: Se consulta si el checkbox '"+objectName+"' esta seleccionado... y no lo esta. Esta 'Deseleccionado'");
		if (!searchSelected && weAux.isSelected())
			track.fail("Error: Se consulta si el checkbox '"+objectName+"' esta Sin Seleccionar... y lo esta. Esta 'Seleccionado'");		
	}

	private void cmdSetCheckBox(Properties p, String objectName,
			String objectType, WebDriverWait wait, String value, boolean setChkBxSelected)
			throws Exception {
		WebElement weAux = buscarElemento(driver, getObject(p, objectName, objectType), p);
		// Clicks only when the current state differs from the requested one, so repeating the step
		// leaves the checkbox unchanged.
		if (setChkBxSelected && !weAux.isSelected())
			weAux.click();
		else
			if (!setChkBxSelected && weAux.isSelected())
				weAux.click();
	}

	private void cmdScrollToElement(Properties p, String objectName,
			String objectType, WebDriverWait wait, String value) throws Exception {
		WebElement weAux = buscarElemento(driver, getObject(p, objectName, objectType), p);
		cmdScrollToElement(weAux);
	}
	
	/**
	 * scrollIntoView(true) aligns the element's top edge with the top of the viewport.
	 */
	private void cmdScrollToElement(WebElement weAux){
		JavascriptExecutor jse = (JavascriptExecutor)driver;
		jse.executeScript("arguments[0].scrollIntoView(true);", weAux);
	}

	/*
	 * 	Hacemos un scroll hacia arriba/abajo segun lo que valga la variable Value
	 * 	se debe indicar "PAGE_DOWN" para bajar o "PAGE_UP" para subir
	 */
	private void cmdpageScroll(String value) {
		// Scrolls the window by 400 pixels down for PAGE_DOWN or up for PAGE_UP. An empty value
		// means PAGE_DOWN, and the value is resolved as a variable before matching. One second is
		// waited afterwards.
		if (value == null || "".compareTo(value.trim())==0){
			//Por defecto bajo la pantalla en lugar de subir
			value="PAGE_DOWN";
		}
		try {
			value = variables.resolveAlsoTimeValue(value);
		} catch (ParseException e) {
			track.fail("Error en el manejo de variable tipo DATE.\n"+e.getMessage());
			return;
		}
		JavascriptExecutor jse = (JavascriptExecutor)driver;
		String jsCmd="";
		switch(value.toUpperCase().trim()){
		case "PAGE_DOWN":
			jsCmd = "scrollBy(0,400);";
			break;
		case "PAGE_UP":
			jsCmd = "scrollBy(0,-400);";
			break;
		default:
			track.fail("Comando PageScroll: Valor incorrecto:'"+
					value+"'");
		}
		jse.executeScript(jsCmd);
		try {
			cmdWait("1");
		} catch (InterruptedException e) {
			// Si hay una interrupcion abortar el test con track.fail
			track.fail("Error en el wait del scroll. Msg:"+e.getMessage());
		}
	}

	/**
	 * 	Subimos al inicio de la página. No se utiliza en ninguna linea del codigo actual.
	 * 
	 */
	private void cmdpageHome() {
		// Scrolls the window to its top-left origin.
		JavascriptExecutor jse = (JavascriptExecutor)driver;
		String jsCmd="";
		jsCmd = "scrollTo(0,0);";
		jse.executeScript(jsCmd);
	}

	/**
	 * Scrolls the element into view and waits one second. cmdClick, cmdDblClick and
	 * cmdJavaScriptClick call it when scrollAndClick is on.
	 */
	private void cmdScroll(Properties p, String objectName, String objectType, WebDriverWait wait, String value) throws Exception {
		JavascriptExecutor jse = (JavascriptExecutor)driver;
		WebElement weAux = buscarElemento(driver, getObject(p, objectName, objectType), p);
		jse.executeScript("arguments[0].scrollIntoView(true);", weAux);
		cmdWait("1");
	}

	/**
	 * Saves the current handle in oldTab, then tries every other window until one's title contains
	 * the upper-cased value. An empty value matches the first other window. If nothing matches,
	 * the driver is left on the last window it tried.
	 */
	private void cmdSwitch(Properties p, String objectName, String objectType, WebDriverWait wait, String value) throws Exception 
						{		
		if (value == null || "".compareTo(value.trim())==0){
			value="";
		}
		try {
			value= variables.resolveAlsoTimeValue(value).toUpperCase();
		} catch (ParseException e) {
			track.fail("Error en el manejo de variable tipo DATE.\n"+e.getMessage());
			return;
		}
		oldTab = driver.getWindowHandle();
		ArrayList<String> newTabList = new ArrayList<String>(driver.getWindowHandles());
		// Removing the current handle ensures the step always moves away from the present tab.
		newTabList.remove(oldTab);
		boolean switched = false;
		for (String tempTab:newTabList){
				driver.switchTo().window(tempTab);
				// Both sides are upper-case, so the title match ignores case. For example, a value
				// of "pago" matches a window titled "Orden de Pago".
				if (driver.getTitle().toUpperCase().contains(value.trim())){
					switched = true;
					break;
				}
		}
		if (!switched){
			track.fail("No se pudo hacer el switch.No se encontró "+
					(value.compareTo("")==0? "otro tab para cambiar." : "un tab que contenga '"+value+"'")
					);
		}
	}
	
	/**
	 * Switches into the frame element named by the object columns. The resolved value is used only
	 * in the failure message.
	 */
	private void cmdIframeSwitch(Properties p, String objectName, String objectType, WebDriverWait wait, String value) throws Exception 
	{		
		if (value == null || "".compareTo(value.trim())==0){
			value="";
		}
		try {
			value= variables.resolveAlsoTimeValue(value).toUpperCase();
		} catch (ParseException e) {
			track.fail("Error en el manejo de variable.\n"+e.getMessage());
			return;
		}
		try{
			WebElement weAux = buscarElemento(driver, getObject(p, objectName, objectType), p);
			driver.switchTo().frame(weAux);
		}
		catch(Exception e){
					track.fail("No se puede switchear al frame indicado "+
							" de nombre o ID :'"+value+"'" );
		}
	}

	/**
	 * Returns from any frame to the top-level document.
	 */
	private void cmdIframeDefault(Properties p, String objectName, String objectType, WebDriverWait wait, String value) throws Exception 
	{		
		try{
			driver.switchTo().defaultContent();
		}
		catch(Exception e){
					track.fail("No se puede switchear al frame DEFAULT");
		}		
	}
	
	/**
	 * Swaps the current handle with oldTab, so two SwitchTabBack steps in a row bounce between the
	 * same two tabs.
	 */
	private void cmdSwitchBack(Properties p, String objectName, String objectType, WebDriverWait wait, String value) throws Exception {
		String auxOldTab = UIOperation.oldTab;
		if(UIOperation.oldTab.compareTo("")==0){
			//No se ha realizado ningun cambio de tab previo
			track.fail("Se intentó un comando 'SwitchTabBack' sin haber realizado previamente un comando 'SwitchTab'");
		}
		// The current handle is stored before switching, which is what lets the next SwitchTabBack
		// return here.
		UIOperation.oldTab=driver.getWindowHandle();
		driver.switchTo().window(auxOldTab);
	}

	/**
	 * Adds a cookie to the current domain. Name and value are both resolved as variables, an empty
	 * value becomes "", and a blank name fails.
	 */
	private void cmdSetCookie(Properties p, String objectName,String objectType, WebDriverWait wait,String value) 
	throws Exception {
		if (value != null && "".compareTo(value.trim())!=0)
			try {
				value= variables.resolveAlsoTimeValue(value);
			} catch (ParseException e) {
				track.fail("Error en el manejo de variable tipo DATE.\n"+e.getMessage());
				return;
			}
		else
			value = "";
		if (objectName != null && "".compareTo(objectName.trim())!=0 ){
			try {
				objectName= variables.resolveAlsoTimeValue(objectName);
			} catch (ParseException e) {
				track.fail("Error en el manejo de variable tipo DATE.\n"+e.getMessage());
				return;
			}
			Cookie ck = new Cookie(objectName, value);
			driver.manage().addCookie(ck);
		}
		else
			track.fail("Nombre de la cookie no indicado");
	}

	/**
	 * Reads Navigation Timing from the page. The value column, or defaultLimit, is taken as
	 * seconds.
	 */
	private void cmdCheckLoadTime(String value) throws Exception {
		JavascriptExecutor js = (JavascriptExecutor)driver; 
		double loadTime;
		Double limit;
		// Navigation Timing is in milliseconds, so 2350 ms gives 2.35. The limit comes from value
		// or defaultLimit, also in seconds.
		loadTime = ((Number) js.executeScript("return (window.performance.timing.loadEventEnd - window.performance.timing.navigationStart) / 1000")).doubleValue();
		track.record("","","","---> Resultado",loadTime + " seconds");
		if (value != null && "".compareTo(value.trim())!=0){
			limit = Double.parseDouble(value);
		}
		else
			limit = defaultLimit;
		// Only a strictly greater load time fails. With a limit of 9, 9.0 seconds passes and 9.5
		// fails.
		if ( loadTime>limit )
			track.fail("ERROR: La pagina ha tardado mas tiempo que el puesto como tiempo limite (Limite="+value+")");
	}

	/**
	 * Resolves both columns to Dates with TimeResolve, using internalDateFormat and currentLocale,
	 * then compares the value date against the object date. VALUEISBEFORE, for example, passes
	 * only when the value date is earlier than the object date.
	 */
	private void cmdIsTime(Properties p, String operation, String objectName,
			String objectType, WebDriverWait wait, String value) throws Exception{
		String tabulacion = "                                                  ---->";
		if (value == null || value.trim().compareTo("")==0)
			track.fail(operation+": Se debe indicar el valor contra el que se va a comparar en la columna 'Value'");
		if (objectName == null || objectName.trim().compareTo("")==0)
			track.fail(operation+": Se debe indicar lo que se desea comparar en la columna 'Object'");
		TimeResolve tr = new TimeResolve(variables, track , internalDateFormat, currentLocale);
		Date objectTime = tr.resolve(objectName);
		Date valueTime = tr.resolve(value);
		track.debug(tabulacion+operation+"(object: "+
				objectName+", value: "+value+")");
		track.debug(tabulacion + operation+
				"(object: "+objectTime.toString() +
				", value: " + valueTime.toString() + ")");
		// compareTo returns a negative number when valueTime is earlier. Each case fails on the
		// opposite sign: VALUEISBEFORE fails when valueTime is equal to or later than objectTime.
		switch(operation.trim().toUpperCase()){
			case "VALUEISBEFORE":
					if ( valueTime.compareTo(objectTime) >= 0)
						track.fail("el contenido de la columna 'value' ("+valueTime+") " +
								"debe ser anterior a '"+objectTime+"'. y no lo es.");
					break;
			
			case "VALUEISBEFOREOREQUAL":
				if ( valueTime.compareTo(objectTime) > 0)
					track.fail("el contenido de la columna 'value' ("+valueTime+") " +
							"debe ser anterior o igual a '"+objectTime+"'. y no lo es.");
				break;

			case "VALUEISAFTER":
				if ( valueTime.compareTo(objectTime) <= 0)
					track.fail("el contenido de la columna 'value' ("+valueTime+") " +
							"debe ser posterior a '"+objectTime+"'. y no lo es.");
				break;

			case "VALUEISAFTEROREQUAL":
					if ( valueTime.compareTo(objectTime) < 0)
						track.fail("el contenido de la columna 'value' ("+valueTime+") " +
								"debe ser posterior o igual a '"+objectTime+"'. y no lo es.");
				break;

			case "VALUEISSIMULTANEOUS":
					if ( valueTime.compareTo(objectTime) != 0 )
						track.fail("el contenido de la columna 'value' ("+
								valueTime+") debe ser simultaneo a '"+objectTime+"'. y no lo es.");
					break;
					
			default: track.fail("Error :'"+operation+"' no esta implementada. Consultar a soporte si no se trata de un error"); 		
		}
	}

	/**
	 * Sets the static locale used by later date parsing and formatting. Seven names map to Locale
	 * constants, and anything else is taken as a BCP 47 tag.
	 */
	private void cmdSetDatelocale(Properties p, String objectName,String objectType, WebDriverWait wait, String value) throws Exception {
		if (value == null || value.trim().compareTo("")==0)
			track.fail("SetDateLocale: Se debe indicar el valor del Locale en la columna Value");
		
		switch (value.trim().toUpperCase()){
			case "ENGLISH":
					currentLocale=Locale.ENGLISH;
					break;
			case "FRENCH":
				currentLocale = Locale.FRENCH;
				break;
			case "GERMAN":
				currentLocale = Locale.GERMAN;
				break;				
			case "ITALIAN":
				currentLocale = Locale.ITALIAN;
				break;
			case "CHINESE":
				currentLocale = Locale.CHINESE;
				break;
			case "SIMPLIFIED_CHINESE":
				currentLocale = Locale.SIMPLIFIED_CHINESE;
				break;
			case "TRADITIONAL_CHINESE":
				currentLocale = Locale.TRADITIONAL_CHINESE;
				break;	
			default:
				try{
					// Tags follow Locale.forLanguageTag rules, so "es-AR" yields Spanish for
					// Argentina.
					currentLocale= Locale.forLanguageTag(value.trim());
				}
				catch(Exception e){
					track.fail("Error al identificar el locale de '"+value+"'\n Mensaje de la excepcion:"+e.getMessage());
				}
		}
	}

	/**
	 * The first column is resolved to the variable's value. objectType picks the source: STR tests
	 * that value, FROM_LAST_REST_RESPONSE tests the last REST response, and JSON or any other type
	 * fails.
	 */
	private void cmdEvaluateContent(Properties p, String variableName,
									String objectType, String value, String evaluation) {
		String variableValue=null;
		try {
			variableValue=variables.resolveAlsoTimeValue(variableName);
			value = variables.resolveAlsoTimeValue(value);
		} catch (ParseException e) {
			track.fail("Error en el manejo de parseo de variables DATE.\n"+e.getMessage());
			return;
		}
		switch(objectType.toUpperCase()){
			case "FROM_LAST_REST_RESPONSE":
				cmdRestEvalContains(p, "",objectType, value,evaluation);
				break;
			case "STR":
				// The operation is one of CONTAINS or NOT_CONTAINS, as passed from perform, and
				// each block handles one of them.
				if(evaluation.toUpperCase().contentEquals("CONTAINS")){
					if (!variableValue.contains(value))
						track.fail("Variable '"+variableName+
								"' No contiene:'"+value+"'"+". El contenido es:'"+variableValue+"'");
				}
				if(evaluation.toUpperCase().contentEquals("NOT_CONTAINS")){
					if (variableValue.contains(value))
						track.fail("Variable '"+variableName+
								"' contiene:'"+value+"'. y eso no es lo esperado. "+"El contenido completo es como se muestra a continuacion:'"+variableValue+"'");
				}
				break;
			case "JSON":
				track.fail("El tipo 'JSON' No esta implementado aun. "+
						"Consulte a soporte de GarreRel si no se trata de un error.");
				break;
			default:
				track.fail("Contains: Tipo no reconocido '"+objectType+"'");
				break;
		}
	}

	/**
	 * Reads the element content, strips everything but ASCII digits, and requires the value as a
	 * substring. For content "$ 1.234,50", the digits are "123450", so a value of "1234" passes.
	 */
	private void cmdValidarNumbers(Properties p, String objectName,String objectType, String value, WebDriverWait wait) 
		throws Exception{
		String contenido=getContenido(p, objectName, objectType, wait);
		// The element content is fetched, with waiting, before this check, so a null value still
		// waits for the element.
		if (value==null) return ;
		try {
			value = variables.resolveAlsoTimeValue(value);
		} catch (ParseException e) {
			track.fail("Error en el parseo de variable tipo DATE.\n"+e.getMessage());
			return ;
		}
		if ( contenido ==null ||
				!onlyNumbers(contenido).contains(value) ){
				throw track.fail( "Valor '" + value + "' no fue detectado. En su lugar se encontro esto '" +(contenido==null? "":contenido) +"'");
		}
	}

	/**
	 * Keeps only the characters 0 through 9, in order. Null gives "".
	 */
	private String onlyNumbers(String s) {
		String retval = "";
		if (s == null) return retval;
		for (int i = 0 ;i<s.length();i++){
			if ( s.charAt(i)>='0' && s.charAt(i)<='9')
				retval = retval+s.charAt(i);
		}
		return retval;
	}

	/**
	 * Builds an absolute path from user.dir, the platform separator, and ResourceDir joined with
	 * the resolved file name. For user.dir /home/qa/proj, ResourceDir resources and file a.pdf,
	 * the result is /home/qa/proj/resources/a.pdf.
	 */
	private void cmdUpload(Properties p, String objectName, String objectType, String value, WebDriverWait wait) throws Exception {
		String fileName;
		try {
			fileName = variables.resolveAlsoTimeValue(value);
		} catch (ParseException e) {
			track.fail("Error en el parseo de variable DATE. \n"+e.getMessage());
			return;
		}
		fileName=  System.getProperty("user.dir")+Paths.get("/")
				.toString()+ Paths.get(System.getProperty("ResourceDir"),"/",
				fileName).toString();
		
		WebElement weAux = buscarElemento(driver, getObject(p, objectName, objectType), p);
		// On Windows and Mac a click opens the native file dialog, and the path goes into it through
		// the clipboard and simulated keys. On Unix it is typed into the element.
		if (OS.isWindows() || OS.isMac()) { 
			weAux.click();
			Thread.sleep(2000);
			StringSelection ss = new StringSelection(fileName);
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, null);
			Robot r = new Robot();
			r.keyPress(KeyEvent.VK_ENTER);
			r.keyRelease(KeyEvent.VK_ENTER);
				r.keyPress(KeyEvent.VK_CONTROL); 
				r.keyPress(KeyEvent.VK_V); 
				r.keyRelease(KeyEvent.VK_V); 
				r.keyRelease(KeyEvent.VK_CONTROL); 
				r.keyPress(KeyEvent.VK_ENTER); 
				r.keyRelease(KeyEvent.VK_ENTER);
				Thread.sleep(3000); 
				driver.switchTo().activeElement();
		} else {
			if (OS.isUnix()) { 
				weAux.sendKeys(fileName);
			}
		}
		// Waits three more seconds on every platform after the file is handed over.
		Thread.sleep(3000);
	}

	
	/**
	 * Esta prueba detecta el intento de usar el testeador en dominios no autorizados 
	 * 
	 * @param url
	 * 
	 */
	private String VieneConRimbin(String url) {
		// Checks the URL against built-in substrings and then against licencedDomains. If neither
		// list matches, the static paranake is cleared, which lets perform turn later steps into
		// NONE. The URL is returned unchanged on every path.
		String[] validas = {"gentes","-online-", "Corriendo","gende","fxstr","restg","calendar","mail","inbox","arbari","amazo"};
		boolean valid=false;
		for (String cl:validas){
			if(url.contains(cl))
				valid=true;
		}

		if (!valid){
			for (String cl:licencedDomains){
				if(url.contains(cl)){
					valid=true;
					break;
				}
			}
			if (!valid)
				paranake = false;
			else
				return url;
		}
		else
			return url;
		return url;
	}

	/**
	 * Uses the element's visible text only, not its value attribute. Any non-empty text fails, and
	 * a missing element fails with a not-found message.
	 */
	private void cmdIsEmpty(Properties p, String operation, String objectName,
			String objectType) throws Exception{
		try {
			WebElement weAux = buscarElemento(	driver, getObject(p, objectName, objectType),	p);
			if (weAux.getText()!=null && !weAux.getText().equalsIgnoreCase(""))
				throw track.fail("Command :'"+operation+"' "
						+ "Objeto '"+objectName+"' no esta vacio. "
						+ "Contenido:"+weAux.getText());			
		} catch (org.openqa.selenium.NoSuchElementException e) {
			throw track.fail( "Comando:'"
					+ (operation == null ? "(ESTA VACIO!!)" : operation) 
					+ "' Fallo. El objeto '" 
					+ (objectName == null ? "(Sin Objecto!!)" : objectName) 
					+ "' No fue encontrado");
		}
	}

	/**
	 * The inverse of cmdIsEmpty: it fails when the visible text is null or empty.
	 */
	private void cmdIsNotEmpty(Properties p, String operation, String objectName,
			String objectType) throws Exception{
		try {
			WebElement weAux = buscarElemento(	driver, getObject(p, objectName, objectType),	p);
			if (weAux.getText()==null || weAux.getText().equalsIgnoreCase(""))
				throw track.fail("Command :'"+operation+"' "
						+ "Objeto '"+objectName+"'  esta vacio. "
						+ "Contenido:"+weAux.getText());			
		} catch (org.openqa.selenium.NoSuchElementException e) {
			throw track.fail( "Comando:'"
					+ (operation == null ? "(ESTA VACIO!!)" : operation) 
					+ "' Fallo. El objeto '" 
					+ (objectName == null ? "(Sin Objecto!!)" : objectName) 
					+ "' No fue encontrado");
		}
	}
	
	/**
	 * Stores the driver's current URL into the variable named in the value column. The object
	 * columns are only used in the failure message.
	 */
	private void cmdCaptureURL(Properties p, String objectName,String objectType, String variableToBeAssigned, WebDriverWait wait) 
			throws Exception{
		String capturedUrl = driver.getCurrentUrl();
		if(capturedUrl != null){
			variables.assignValue(variableToBeAssigned,capturedUrl);
		} else {
			track.fail("No se ha capturado el valor de la variable:"+
					variableToBeAssigned+". No se pudo obtener del objeto"+objectName);
		}
	}

	/**
	 * objectType chooses the source. BQAEXP extracts text with a BQA expression, REGEXP applies a
	 * group:regex property to the page body, and any other type reads the element content. The
	 * captured text is then stored in the variable named by value.
	 */
	private void cmdCaptureValue(Properties p, String objectName,String objectType, String variableToBeAssigned, WebDriverWait wait) 
			throws Exception{
		String capturedValue;
		int orden = 0;
		switch(objectType.toUpperCase().trim()){
			case "BQAEXP":
				capturedValue = getBQAExp(p.getProperty(objectName),objectName);
				break;
			case "REGEXP":
				int pos1;
				String regExp = p.getProperty(objectName);
				// The REGEXP property starts with a group number, then a colon, then the
				// expression, for example "1:.*Orden (\d+).*". Only the first colon separates the
				// parts, so the expression itself may contain colons.
				if( (pos1 = regExp.indexOf(":")) < 0){
					track.fail("Error al interpretar el Nro de orden del grupo en la REGEXP '"+objectName+
							"\nValor="+regExp+
							"\nLa primera parte de la expresion debe indicar el Nro de grupo "+
							"separado con un ':' de la expresion regular en si.\n");
				}
				try{
					orden = Integer.parseInt(regExp.substring(0, pos1));
					regExp = regExp.substring(pos1+1);
				} catch(Exception e){
					track.fail("Error al interpretar el Nro de orden del grupo en la REGEXP '"+objectName+
							"\nValor="+regExp+
							"\nLa primera parte de la expresion debe indicar el Nro de grupo "+
							"separado con un ':' de la expresion regular en si.\n"+e.getMessage());
				}
				// The expression must match the whole body text, as in the example above. Group 0
				// returns the entire body.
				capturedValue = evalRegExp(regExp,objectName, orden);
				break;
			default:
				capturedValue = getContenido(p, objectName,objectType, wait);
		}
		if(capturedValue != null){
			variables.assignValue(variableToBeAssigned,capturedValue);
		} else {
			track.fail("No se ha capturado el valor de la variable:"+
					variableToBeAssigned+". No se pudo obtener del objeto"+objectName);
		}
		// The assigned value is recorded in the test log right after assignment.
		track.record("","","","","@"+variableToBeAssigned+"---> ("+variables.getValue(variableToBeAssigned)+")");
	}

	/**
	 * Turns a BQA expression into a regex and finds its single match in the page body. It then
	 * cuts out the part at [&NUMERO] or [&PALABRA]. For "Total [&NUMERO] pesos" on a page
	 * containing "Total 350 pesos", it returns "350". The rest of the expression is used as a
	 * regex, so characters like "." keep their regex meaning.
	 */
	private String getBQAExp(String BQAExp,String objectName){
		if (!validateBQAExpression(BQAExp,objectName))
			return null;
		// [NUMERO] and [PALABRA] without & are parts that may vary but are not returned. They
		// become \d+ and \S+.
		String regexp = BQAExp.replaceAll("\\[NUMERO\\]","\\\\d+")
				.replaceAll("\\[PALABRA\\]","\\\\S+");
		int pos1,pos2;
		String variable = null;
		//El siguiente bloque se encarga de extraer lo que esta entre corchetes y lo reemplaza por lo indicado en 'variable'
		char type = getType(regexp,objectName);
		switch(type){
			case 'N':
				pos1 = regexp.indexOf("[&NUMERO]");
				pos2 = pos1+"[&NUMERO]".length();
				variable = "\\d+";
				break;
			case 'P':
				pos1 = regexp.indexOf("[&PALABRA]");
				pos2 = pos1+"[&PALABRA]".length();
				variable = "\\S+";
				break;
			default:
				track.debug("No se ha identificado el tipo de valor de retorno de la a expresión BQA definida en "+objectName);
				return null;
		}
		// The marker is replaced in place. In the example, the regex becomes "Total \d+ pesos",
		// pos1 is 6, and pos2 moves to the end of the inserted \d+.
		regexp = regexp.substring(0, pos1) + variable + regexp.substring(pos2);
		// The text before and after the inserted part are later used to find where the returned
		// value starts and ends inside the match.
		pos2 = pos1 + variable.length();
		String preVariable = regexp.substring(0, pos1);
		String postVariable = regexp.substring(pos2);
		Pattern pattern;
		try{
			pattern = Pattern.compile(regexp);
		} catch(PatternSyntaxException exception ){
			track.fail("La expresión regular '" + regexp + "' definida en la variable '" + objectName +
					"' es inválida y no se puede compilar.");
			return null;
		}
		// Searches the body element's visible text, which getContenido polls for up to tolerancia
		// attempts.
		String pageText = getContenido(By.tagName("body"));
		if (pageText == null || pageText.isEmpty()) {
			track.fail("No fue posible leer el texto de la página html para buscar la expresión regular '" + objectName + "'");
			return null;
		}
		String stringFound = "";
		Matcher matcher = pattern.matcher(pageText);
		if (matcher.find()){
			// A second matcher counts every match on the page, and more than one match fails as
			// ambiguous.
			if (pattern.matcher(pageText).results().count() > 1) {
				track.fail("Error: La expresión regular '" + regexp + "' definida en la variable '" + objectName + "' fue encontrada mas de una vez en la pagina.");
			}
			stringFound = matcher.group(0);
			if (!preVariable.isEmpty()) {
				try{
					pattern = Pattern.compile(preVariable);
				} catch (PatternSyntaxException exception){
					track.fail("La expresión regular '"+ preVariable +"' definida en la variable no se puede compilar");
					return null;
				}
				matcher = pattern.matcher(stringFound);
				if(matcher.find()){
					if (pattern.matcher(stringFound).results().count() > 1) {
						track.fail("WARNING: La expresión regular '" + preVariable + "' fue encontrada mas de una vez en '"+stringFound+"' se utilizará la primera ocurrencia.");
					}
					// The returned value starts right after the prefix match. In the example,
					// "Total " has length 6.
					pos1 = matcher.group(0).length();
				} else {
					track.fail("La expresión regular '" + preVariable + "' no fue encontrada en '"+stringFound+"'");
				}
			}
			// With no suffix, the value runs to the end of the full match.
			pos2 = stringFound.length();
			if (!postVariable.isEmpty()){
				try{
					pattern = Pattern.compile(postVariable);
				} catch (PatternSyntaxException exception){
					track.fail("La expresión regular '" + postVariable + "' definida en la variable no se puede compilar");
					return null;
				}
				matcher = pattern.matcher(stringFound);
				if(matcher.find()){
					if (pattern.matcher(stringFound).results().count() > 1) {
						track.debug("WARNING: La expresión regular '" + postVariable + "' fue encontrada mas de una vez en '"+stringFound+"' se utilizará la ultima ocurrencia.");
					}
					// The suffix regex has no groups of its own, so this is the whole suffix
					// match. Its first position in the full match ends the value: " pesos" sits at
					// index 9 in "Total 350 pesos", giving substring(6, 9) = "350".
					String postVar2 = matcher.group(matcher.groupCount());
					pos2 = stringFound.indexOf(postVar2);
				} else {
					track.fail("La expresión regular '" + postVariable + "' no fue encontrada en '"+stringFound+"'");
				}
			}
		} else {
			track.fail("La expresión regular '"+regexp+"' definida en la variable '"+objectName+
					"' no fue encontrada en la pagina coneniendo el siguiente texto: "+pageText);
			return null;
		}
		return stringFound.substring(pos1, pos2);
	}

	/**
	 * Compiles the pattern with DOTALL so that "." also crosses line breaks in the body text. The
	 * whole text must match, and group number sequence is returned.
	 */
	private String evalRegExp(String patternOri, String objectName, int sequence){
		Pattern pattern;
		try{
			pattern = Pattern.compile(patternOri,Pattern.DOTALL);
		} catch(PatternSyntaxException exception ){
			track.fail("La expresión regular '" + patternOri + "' definida en la variable '" + objectName +
					"' es inválida y no se puede compilar.\n"+exception.getMessage()+"\n");
			return null;
		}
		String pageText = getContenido(By.tagName("body"));
		if (pageText == null || pageText.isEmpty()) {
			track.fail("No fue posible leer el texto de la página html para buscar la expresión regular del objeto '" + objectName + "'");
			return null;
		}
		String stringFound = "";
		Matcher matcher = pattern.matcher(pageText);
		// matches() requires the regex to cover the entire body. A pattern meant to find text
		// inside the page therefore needs ".*" on both sides.
		if(!matcher.matches()){
			track.fail("No se logro matchear la expresión regular con el contenido de la página:"+
						"\nExpresion Regular:'"+patternOri+"'\n"+
						"\nContenido de la pagina:"+pageText);
		}
		
		try{
			stringFound = matcher.group(sequence);
		}catch(Exception e){
			track.fail("No se logro capturar la secuencia:"+sequence+"\n"+
					"Expresion Regular:'"+patternOri+"'\n"+
					"\nContenido de la pagina:"+pageText);
		}
		return stringFound;
	}

	/**
	 * Accepts only non-empty expressions that contain [&NUMERO] or [&PALABRA]. Otherwise it fails
	 * the test with a usage example and returns false.
	 */
	private boolean validateBQAExpression(String BQAExp, String objectName) {
		if ((BQAExp != null) && !BQAExp.isEmpty() ){
			if (BQAExp.contains("[&NUMERO]") 
					|| BQAExp.contains("[&PALABRA]"))
				return true;
			else {
				track.fail("La expresión BQA: '"+objectName+	"' " +
						"no define un valor de retorno.\n"+
						"Utilice [&NUMERO] o [&PALABRA] dentro de la expresion\n"+
						"Si hay mas de una expresion que puede variar, pero no asignar a una variable "+
						"no utilice '&'.\n"+
						"Por ejemplo 'el total de la Orden de pago [NUMERO] es de [&NUMERO] pesos'\n"+
						"en este caso hay dos partes cambiantes en el string, pero sólo asigna a la variable"+
						"el segundo número con el total de la Orden");
				return false;
			}
		}
		else {
			track.fail("La expresión BQA "+objectName+" no se ha definido en el archivo de propiedades");
			return false;
		}
	}

	/**
	 * Counts every occurrence of both markers. The result is 'N' or 'P' when exactly one marker
	 * exists, and 'U' otherwise. For example, "[&NUMERO] de [&NUMERO]" counts 2, fails, and
	 * returns 'U'.
	 */
	private char getType(String regexp, String objectName) {
		char type='U';
		int index=0,count=0;
		// Cuenta los valores de retorno definidos y toma el tipo del ultimo encontrado
		String escanea="";
		index = regexp.indexOf("[&NUMERO]");
		while (index != -1){
			escanea = "[&NUMERO]";
			type = 'N';
			count++;
			// Advancing one position past the found marker lets the next indexOf find a later copy
			// instead of the same one.
			index +=1;
			index = regexp.indexOf(escanea,index);
		}
		index = regexp.indexOf("[&PALABRA]");
		while (index != -1){
			escanea = "[&PALABRA]";
			type = 'P';
			count++;
			index +=1;
			index = regexp.indexOf(escanea,index);
		}
		if (count > 1){
			track.fail("La expresión "+
					(objectName==null?"(Sin Objecto!!)":objectName) +
					" define mas de un valor de retorno.");
			type='U';
		}
		return (type);
	}

	/**
	 * Passes when the single lookup throws NoSuchElementException. An element found after the
	 * two-second pause fails the step.
	 */
	private void cmdIsNotThere(Properties p, String operation, String objectName,
			 String objectType) throws Exception, AssertionError{
		boolean found=false;
		try {
			// The no-tolerance lookup does one search after two seconds, instead of tolerancia
			// retries. The driver's implicit wait still applies to that search.
			buscarElementoSinTolerancia(	driver, getObject(p, objectName, objectType),	p);
			found=true;
		} catch (NoSuchElementException e) {
		}
		if ( found ) {
				String s = "Comando:'"+ (operation == null ? "(Sin Operacion!!!)" : operation)
										+"' Fallo. El objeto '"
										+ (objectName == null ? "(Sin Objecto!!)" : objectName)
										+"' Fue encontrado";
				throw track.fail(s);
		}
	}
	
	/**
	 * Polls up to tolerancia times for a visible element. Each round waits up to one second for
	 * visibility and then sleeps another second. A visible element is then clicked, natively or
	 * through JavaScript depending on the operation. An element that never shows up only produces
	 * a debug line, not a failure.
	 */
	private void cmdClickIfIsThere(String operation,Properties p, String objectName,
			 String objectType,String timeOutValue) throws Exception, AssertionError{
		WebDriverWait localWait;
		boolean disapeared=false;
		localWait = new WebDriverWait(driver, 1);
		
		//lo busco durante "Tolerancia" segundos
		WebElement weAux=null;
		boolean found=false;
		int attempts=0;
		while( (!found ) &&(attempts< tolerancia)){
			try {
				weAux=localWait.until(ExpectedConditions.visibilityOfElementLocated(getObject(p, objectName, objectType)));
				found=true;
			} catch (Exception e) {
				disapeared=true;
			}
			// This one-second pause also runs in the round that finds the element, so the click
			// follows it.
			cmdWait("1");
			attempts++;
		}
		//Si lo encontre le hago clic
		if ( found ){
			if (operation.compareTo("CLICKIFISTHERE")==0)
				cmdClick(p, objectName,objectType, localWait );
			else
				cmdJavaScriptClick(p, objectName,objectType, localWait );
			track.debug
			("                                                      ... object clicked");
		}
		else
			track.debug
			("                                                      ... Not found...then no click");
	}

	/**
	 * Captures the element content, then re-reads it once per second until it differs, for up to
	 * the timeout in seconds. The default is 30 and the maximum is 300. Content that never changes
	 * fails the step.
	 */
	private void cmdIsAlive(Properties p, String operation, String objectName,
			String objectType,String timeOut) throws Exception, AssertionError{
		boolean alive=false;
		//Me paro sobre el objeto a ver si sigue vivo
		WebDriverWait localWait = new WebDriverWait(driver, 10);
		
		String contenidoOriginal=getContenido(p, objectName, objectType, localWait);
		
		if (timeOut == null || "".compareTo(timeOut)==0)
			timeOut="30";
		
		int espera=Integer.parseInt(timeOut);
		
		// Worked example: a value of 600 fails immediately, while 300 allows up to 300
		// comparisons.
		if (espera>300)
			throw track.fail("Comando IsAlive: Se ha puesto un time-out mayor a 5 minutos:"+espera+" segundos");
		
		while (espera >0 ){
			// Each comparison re-reads through getContenido, which can itself wait while the
			// element is missing or empty, so rounds can take longer than one second.
			if (contenidoOriginal.compareTo(getContenido(p, objectName, objectType, localWait))!=0 ){
				alive=true;
				break;
			}
			espera--;
			Thread.sleep(STANDARD_PACE);
		}
		if (!alive){
				String s = "Comando:'"+ (operation == null ? "(Sin Operacion!!!)" : operation)
										+"' Fallo. El objeto '"
										+ (objectName == null ? "(Sin Objecto!!)" : objectName)
										+"', cuyo valor era:'"+contenidoOriginal
										+"' no ha cambiado su valor en "+timeOut+" segundos.";
				throw track.fail(s);
		}
	}

	/**
	 * Sleeps for whole seconds. An empty value uses expressWait, and any other value is resolved
	 * as a variable and parsed as an integer, so "2.5" throws NumberFormatException.
	 */
	private void cmdWait(String value) throws InterruptedException{
		int waitMe = expressWait;
		long milliSecs;
		if (value != null && value.length()!=0){
			try {
				value = variables.resolveAlsoTimeValue(value);
			} catch (ParseException e) {
				track.fail("Error en el manejo de variable DATE.\n"+e.getMessage());
				return;
			}
			waitMe = Integer.valueOf(value);
			}
		// The value is in seconds, so "3" sleeps 3000 ms.
		milliSecs = waitMe * 1000;
		Thread.sleep( milliSecs );
	}

	/**
	 * Waits with the step's WebDriverWait until the element is visible, then moves the mouse onto
	 * it.
	 */
	private void cmdHover(Properties p, String objectName, String objectType,WebDriverWait wait) throws Exception{
		Actions actions = new Actions(driver);
		actions.moveToElement(wait.until(ExpectedConditions.visibilityOfElementLocated(getObject(p, objectName, objectType)))).build().perform();
		return;
	}

	// Busca el elemento y le hace clic mediante JavaScript
	private void cmdJavaScriptClick(Properties p, String objectName,String objectType,WebDriverWait wait) throws Exception{
		// Se vuelve a hacer scroll para que el clic sea sobre el elemento visible
		if (scrollAndClick) cmdScroll(p,objectName, objectType, wait, "") ;
		WebElement weAux = null;
		try {
			// Clicks by running the element's click() inside the page instead of through a native
			// WebDriver click. cmdClick falls back to this when its lookup fails.
			weAux = buscarElemento(driver, getObject(p, objectName, objectType), p);
			JavascriptExecutor exec = (JavascriptExecutor)driver;
			exec.executeScript("arguments[0].click()", weAux);
			return;
		} catch(org.openqa.selenium.NoSuchElementException e){
			track.fail("Objeto No encontrado.\n"+e.getMessage());
		}
	}

	// Busca el elemento y ejecuta 'arguments[0].on' mediante JavaScript
	private void cmdJavaScriptOnClick(Properties p, String objectName,String objectType,WebDriverWait wait) throws Exception{
		WebElement weAux = null;
		if (scrollAndClick) cmdScroll(p,objectName, objectType, wait, "") ;
		try{
			weAux = buscarElemento(driver, getObject(p, objectName, objectType), p);
			JavascriptExecutor exec = (JavascriptExecutor)driver;
			exec.executeScript("arguments[0].on", weAux);
			return;
		} catch(org.openqa.selenium.NoSuchElementException e){
			track.fail("Objeto No encontrado.\n"+e.getMessage());
		}
	}

	/**
	 * Passes when the element content contains the value as a substring. Ignoring case upper-cases
	 * both sides first, so "saldo" matches content "Saldo: 100". An empty value always passes,
	 * since every string contains "".
	 */
	private void cmdValidarContenido(Properties p,String objectName, String objectType, String value, WebDriverWait wait, boolean ignoreCase) 
			throws Exception {
		String contenido=getContenido(p, objectName, objectType, wait);
		if (value==null) return ;
		try {
			value = variables.resolveAlsoTimeValue(value);
		} catch (ParseException e) {
			track.fail("Error en el parseo de variable.\n"+e.getMessage());
			return ;
		}
		if( ignoreCase ){
			if (value != null) {
				value=value.toUpperCase();
			}
			if (contenido != null)
				contenido=contenido.toUpperCase();
		}
		
		if ( contenido ==null ||
				!contenido.contains(value) ){
				throw track.fail( "Valor '" + (value == null ? "(Sin VALOR!!)" : value) + "' no fue detectado. En su lugar se encontro esto '" +
						(contenido==null? "":contenido) +"'");
		}
	}

	/**
	 * Fails only when the element is found and its content contains the value. Any exception while
	 * reading the element, including not found, counts as a pass.
	 */
	private void cmdTextNotThere(Properties p,String objectName, String objectType, 
		String value, WebDriverWait wait, boolean ignoreCase) throws Exception{
		String contenido;
		try {
			contenido = getContenidoSinTolerancia(p, objectName,
					objectType, wait);
		} catch (Exception e) {
			return ; //como no lo encontre pues estoy bien, sino ya no se que hacer
		}		
		if (value==null) return ;
		try {
			value = variables.resolveAlsoTimeValue(value);
		} catch (ParseException e) {
			track.fail("Error en el parseo de variable tipo DATE.\n"+e.getMessage());
			return ;
		}
		if( ignoreCase ){
			if (value != null) {
				value=value.toUpperCase();
			}
			if (contenido != null)
				contenido=contenido.toUpperCase();
		}
		
		if ( contenido !=null && contenido.contains(value) ) {
				throw track.fail( "Valor '" + (value == null ? "(Sin VALOR!!)" : value) + "' fue detectado y se esperaba que no estuviera."+
						"Se encontro esto '" +(contenido==null? "":contenido) +"'");			
		}
	}

	/**
	 * Reads content with a single lookup after a two-second pause, so absent elements are reported
	 * quickly.
	 */
	private String getContenidoSinTolerancia(Properties p, String objectName, String objectType,
			WebDriverWait wait) throws Exception {
		boolean conTolerancia=false;
		return getContenidofull(p, objectName, objectType, wait, conTolerancia);
	}

	/**
	 * Polls the element's visible text up to tolerancia times, one second apart, until it is
	 * non-empty. After the last attempt it returns whatever was read, which may be empty.
	 */
	private String getContenido(By byElement) {
		String retVal=null;
		WebElement wElem;
		boolean found=false;
		int attempt=0;
		while( (attempt< tolerancia) && (!found)){
			wElem = driver.findElement(byElement);
			if (wElem != null && ((retVal= wElem.getText())!=null)&&(retVal.compareTo("")!=0) ){
				found=true;
				break;
			}
			else{
				attempt++;
				try {
					Thread.sleep(STANDARD_PACE);
				} catch (InterruptedException e) {
					track.fail("Metodo Sleep en GetContenido interrumpido\n"+e.getMessage()
						+"\nCausa:"+e.getCause());
				}
			}
		}
		return retVal;
	}

	/**
	 * Retries reading the content until it is non-empty. The loop runs tolerancia + 1 times (for
	 * example 11 when tolerancia is 10), and each read already retries the lookup itself. It can
	 * still return an empty string.
	 */
	private String getContenido(Properties p, String objectName, String objectType,
			WebDriverWait wait) throws Exception {
		boolean conTolerancia;
		String rta=null;
		int attempt=0;
		while (attempt<=tolerancia){
			conTolerancia=true;
			rta = getContenidofull(p, objectName, objectType, wait, conTolerancia);
			if (rta != null && !(rta.compareTo("")==0)){
				break;
			}
			else{
				attempt++;
				Thread.sleep(STANDARD_PACE);
			}
		}
		return rta;
	}

	/**
	 * Picks the element's content from the first non-empty source: the value attribute, then the
	 * visible text, then the title attribute. For an input whose value is "abc", this returns
	 * "abc".
	 */
	private String getContenidofull(Properties p, String objectName, String objectType,
			WebDriverWait wait, boolean conTolerancia) throws Exception {
		WebElement weAux;
		if( conTolerancia )
			weAux = buscarElemento(	driver, getObject(p, objectName, objectType),	p);
		else
			weAux = buscarElementoSinTolerancia(	driver, getObject(p, objectName, objectType),	p);
		String contenido = weAux.getAttribute("value");
		String tagName = weAux.getTagName();
		/// Se agrega el caso particular que elemento sea un select
		if (tagName.equals("select")){
			contenido = weAux.getText();
		}
		if (contenido == null || "".compareTo(contenido)==0)
			contenido = weAux.getText();
		if (contenido == null || "".compareTo(contenido)==0)
			//por las dudas el titulo no este visible pero si en su definicion
			contenido = weAux.getAttribute("title");
		return contenido;
	}

	/**
	 * Waits until the element is no longer visible or no longer present. It tries up to the
	 * timeout given in value, or the defTimeoutWait property (default 60) when value is not an
	 * integer. Each attempt takes up to one second of visibility wait plus a one-second sleep.
	 */
	private void cmdWaitUntilDisapear(Properties p, String objectName,
			String objectType, String timeOutValue) throws InterruptedException{
		WebDriverWait localWait;
		boolean disapeared=false;
		localWait = new WebDriverWait(driver, 1);
		int timeOut;
		try{
			timeOut=Integer.valueOf(timeOutValue);
		}
		catch(Exception e){
			timeOut=Integer.valueOf(System.getProperty("defTimeoutWait","60"));
		}
		int attempts=0;
		WebElement weAux=null;
		// disapeared becomes true as soon as a one-second visibility wait throws, which means the
		// element is hidden or missing.
		while( (!disapeared ) &&(attempts< timeOut)){
			try {
				weAux=localWait.until
					(ExpectedConditions.visibilityOfElementLocated(getObject(p, objectName, objectType)));
			} catch (Exception e) {
				disapeared=true;
			}
			cmdWait("1");
			attempts++;
		}
		if (!disapeared){
			throw track.fail
			("Commando Excel:'WaitUntilDisapear' del Objeto '"+
				(objectName==null?"(Sin objectNAME!!)":objectName)+"' Se mantuvo visible hasta llegar al time out de "+
					timeOut+" segundos"+
					"xpath buscado:'"+ (weAux==null?"(NULL)":weAux.toString())+"'");
		}
	}

	/**
	 * Clicks the element natively, with an optional scroll first. If the lookup throws
	 * NoSuchElementException, it tries a JavaScript click on the same locator. It then waits one
	 * second.
	 */
	private void cmdClick(Properties p, String objectName,String objectType, WebDriverWait wait) 
		throws Exception{
		// Se vuelve a hacer scroll para que el clic sea sobre el elemento visible
		if (scrollAndClick) cmdScroll(p,objectName, objectType, wait, "");
		try{
			buscarElemento(	driver, getObject(p, objectName, objectType),	p).click();
		} catch (org.openqa.selenium.NoSuchElementException e) {
			// Si el elemento no existe, pruebo haciendo un clic mediante Javascript
			cmdJavaScriptClick(p,objectName,objectType,wait);			
		}
		cmdWait("1");
		return;
	}

	/**
	 * Selects the option whose visible text equals the resolved value. If none does, it selects
	 * the first option whose text contains the value, ignoring case when asked. For a value of
	 * "Buenos", "Buenos Aires" is selected. The element is looked up again on each of up to
	 * tolerancia rounds.
	 */
	private void cmdSetSelectOption(Properties p, String objectName, String objectType, String value, WebDriverWait wait,
			boolean ignoreCase) throws Exception{
		try {
			value = variables.resolveAlsoTimeValue(value);
		} catch (ParseException e) {
			track.fail("Error en el parseo de variable tipo DATE.\n"+e.getMessage());
			return ;
		}
		boolean found=false;
		int attempts=tolerancia;

		while (!found && attempts>0 ){
			WebElement weAux = buscarElemento(	driver, getObject(p, objectName, objectType),	p);
			attempts--;
			Select select = new Select(weAux);
			try{
				select.selectByVisibleText(value);
				found=true;
			}catch(NoSuchElementException e2){
				// Containment is checked in option order, so the first option containing the value
				// wins even if a later one is a closer match.
				List<WebElement> list = select.getOptions();
				for (WebElement option:list) {
					String fullText = option.getText();
					if ( ignoreCase ? fullText.toUpperCase().contains(value.toUpperCase()) : fullText.contains(value)){
						select.selectByVisibleText(fullText);
						found=true;
						break;
					}
				}
			}
		}
		if (!found){
		String errMsg="SetSelectOption: "+value+
				" no enconrado para el objeto:"+objectName; 
		throw track.fail( errMsg );
		}
	}
	
	/**
	 * Selects by the option's value attribute in one attempt. The value must equal that attribute
	 * exactly.
	 */
	private void cmdSetSelectOptionByValue(Properties p, String objectName, String objectType, String value, WebDriverWait wait,
			boolean ignoreCase) throws Exception{
		try {
			value = variables.resolveAlsoTimeValue(value);
		} catch (ParseException e) {
			track.fail("Error en el parseo de variable tipo DATE.\n"+e.getMessage());
			return ;
		}
		WebElement weAux = buscarElemento(	driver, getObject(p, objectName, objectType),	p);
		new Select(weAux).selectByValue(value);
	}
	

	/**
	 * Reads the text of the first selected option and requires the resolved value as a substring,
	 * upper-casing both when ignoring case.
	 */
	private void cmdGetSelectedOption(Properties p, String objectName,String objectType, String value, WebDriverWait wait,
				boolean ignoreCase) throws Exception {
		WebElement weAux = buscarElemento(	driver, getObject(p, objectName, objectType),	p);
		String  contenido = new Select(weAux).getFirstSelectedOption().getText();
		try {
			value = variables.resolveAlsoTimeValue(value);
		} catch (ParseException e) {
			track.fail("Error en el parseo de variable tipo DATE.\n"+e.getMessage());
			return ;
		}
		if( ignoreCase ){
			if (value != null) {
				value=value.toUpperCase();
			}
			if (contenido != null)
				contenido=contenido.toUpperCase();
		}
		if ( contenido ==null ||
				!contenido.contains(value) ){
				throw track.fail( "Valor '" + (value == null ? "(Sin VALUE!!)" : value) + "' no fue detectado. En su lugar se encontro esto '" +
						(contenido==null? "":contenido) +"'");
		}
	}

	/**
	 * Double-clicks through the Actions API and then waits two seconds.
	 */
	private void cmdDblClick(Properties p, String objectName, String objectType, WebDriverWait wait) 
			throws Exception{
		if (scrollAndClick) cmdScroll(p,objectName, objectType, wait, "");
		WebElement weAux = buscarElemento(	driver, getObject(p, objectName, objectType),	p);
	    // Doble Click con Click
	    
	    Actions action = new Actions(driver);
	    action.doubleClick(weAux).perform();

	    cmdWait("2");
	}

	/**
	 * Types the resolved value into the element, or into the focused element when both object
	 * columns are empty. ADDTEXTTAB keeps existing text and the others clear it. WRITETEXT
	 * variants type one character every 500 ms. SETTEXTANDSEARCH picks an entry from a
	 * popupContent list. TAB and ENTER variants send that key afterwards.
	 */
	private void cmdSetText(Properties p, String operation, String objectName,String objectType,
			String value, WebDriverWait wait) throws Exception {
		try {
			value = variables.resolveAlsoTimeValue(value);
		} catch (ParseException e) {
			track.fail("Error en el parseo de variable tipo DATE.\n"+e.getMessage());
			return ;
		}
		// typing text into element
		WebElement weAux;
		
		if ( (objectName==null || objectName.trim().isEmpty())&&
				(objectType == null || objectType.trim().isEmpty()) ){
			weAux = driver.switchTo().activeElement();
		}
		else{		
		    weAux = buscarElemento(driver, getObject(p, objectName, objectType),
		    		p);
		}
		
		// if we dont say AddTextTab is that we are going to clear the buffer
		if (operation.toUpperCase().compareTo("ADDTEXTTAB")!=0) weAux.clear();
		Thread.sleep(2000);		
		// Only the three WRITETEXT variants are typed character by character. Every other variant
		// sends the whole value in one call.
		if (operation.toUpperCase().compareTo("WRITETEXTTAB")!=0 && operation.toUpperCase().compareTo("WRITETEXTENTER")!=0 && operation.toUpperCase().compareTo("WRITETEXT")!=0)
			weAux.sendKeys(value);
		else {
			for (int i = 0; i < value.length(); i++) {
		        String sequence = value.substring(i, i + 1);
		        weAux.sendKeys(sequence);
		        Thread.sleep(500);
		    }
		}
		// Polls once per second, up to 30 times, for an element with class popupContent. It then
		// moves down the list with ARROW_DOWN, pressing once fewer than getPosition's count.
		if  (operation.toUpperCase().compareTo("SETTEXTANDSEARCH")==0) {
			boolean notFound = true;
			WebElement webElement = null;
			int position;
			int tryAgain = 0;
			int maxRetries = 30;
			while(notFound && tryAgain < maxRetries){
				Thread.sleep(STANDARD_PACE);
				try{
					webElement = driver.findElement(By.className("popupContent"));
				}catch(NoSuchElementException e){
					tryAgain++;
				}
				if (webElement != null){
					position = getPosition(value, webElement);
					for (int i = 0; i < position -1; i++)
					{
						weAux.sendKeys(Keys.ARROW_DOWN);
						Thread.sleep(250);
					}
					notFound = false;
				}
			}
			if (tryAgain == maxRetries && notFound)
			{
				track.fail("La búsqueda de "+value+" tardó demasiado");
			}
			
			
		}
		// The element is looked up again here instead of reusing weAux, waiting for visibility
		// before TAB is sent.
		if (operation.toUpperCase().compareTo("SETTEXTTAB")==0 || operation.toUpperCase().compareTo("WRITETEXTENTER")==0
				|| operation.toUpperCase().compareTo("WRITETEXTTAB")==0 || operation.toUpperCase().compareTo("ADDTEXTTAB")==0){
			if ( (objectName==null || objectName.trim().isEmpty())&&
					(objectType == null || objectType.trim().isEmpty()) ){
				weAux = driver.switchTo().activeElement();
			}
			else{		
				weAux = wait.until
			    		(ExpectedConditions.visibilityOfElementLocated(getObject(p, objectName, objectType)));				
			}
			Thread.sleep(2000);
			weAux.sendKeys(Keys.TAB);
			Thread.sleep(STANDARD_PACE);
		}
		// SETTEXTANDSEARCH ends with ENTER, which confirms the entry chosen with the arrow keys.
		if (operation.toUpperCase().compareTo("SETTEXTENTER")==0
				|| operation.toUpperCase().compareTo("WRITETEXTENTER")==0
				|| operation.toUpperCase().compareTo("SETTEXTANDSEARCH")==0){
			if ( (objectName==null || objectName.trim().isEmpty())&&
					(objectType == null || objectType.trim().isEmpty()) ){
				weAux = driver.switchTo().activeElement();
			}
			else{		
				weAux = wait.until
			    		(ExpectedConditions.visibilityOfElementLocated(getObject(p, objectName, objectType)));				
			}
			Thread.sleep(STANDARD_PACE);
			weAux.sendKeys(Keys.ENTER);
			Thread.sleep(STANDARD_PACE);
		}	
	}

	/**
	 * Finds the value, ignoring case, in the popup text and counts the line breaks before it. For
	 * "Rosario\nRafaela\nRauch" and "rauch", the text before the match has two breaks, so it
	 * returns 2 and one ARROW_DOWN is sent. A value that is not found fails and returns 0.
	 */
	private int getPosition(String value, WebElement webElement) {
		String popupSource = webElement.getText();
		popupSource = popupSource.toLowerCase();
		int pos = popupSource.indexOf(value.toLowerCase());
		int count = 0;
		if (pos > -1)
		{
			popupSource = popupSource.substring(0,pos);
			pos = popupSource.indexOf("\n");
			while (pos > -1)
			{
				pos+=2;
				pos = popupSource.indexOf("\n", pos);
				count++;
			}
		}
		else
		{
			track.fail("No se encontró el siguiente elemento en la lista de opciones: "+ value);
		}
		return count;
	}

	/**
	 * Stores a value in varName according to varType. Suffixed types are first reduced to their
	 * base name, with the suffix kept in assignFmt. For example, "Fmt:%8s" becomes FMT with format
	 * %8s, "Substring(2,5)" becomes SUBSTRING with "(2,5)", and "DataSet:Next" becomes DATASET
	 * with "Next".
	 */
	private void cmdAssign(String varName, String varType, String varFormat){
		/*
		 *  El tipo (varType) puede venir con un sufijo:
		 *  	- Si contiene el string 'Fmt:' o 'FMT:' lo que sigue es el formato a aplicar.
		 *  	- Si contiene 'Substring' lo que sigue son los argumentos del substring.
		 *  	- Si contiene 'Date:' o 'DATE:' lo que sigue es el formato de la fecha.
		 *  	- Si contiene 'DataSet:' lo que sigue indica como mover el puntero del dataset
		 *  		('Next' o 'Start' para arrancar desde el primer renglon).
		 *  	- 'DNIDIGIT:ARG' calcula el digito verificador del documento.
		 *  */
		
		
		String assignFmt=null;
		String value=varFormat;
		
		// After a rewrite to FMT, the later checks look at "FMT", which none of them match.
		if (varType.contains("FMT:") || varType.contains("Fmt:")) {
			assignFmt=varType.
					replaceFirst("Fmt:", "").
					replaceFirst("FMT:","");	
			if (!assignFmt.equalsIgnoreCase(varType)) varType="FMT";
		}
				
		// The SUBSTRING keyword is removed in three spellings, so what remains is only the
		// argument list.
		if (varType.toUpperCase().contains("SUBSTRING")) {
			assignFmt=varType.
					replaceFirst("SUBSTRING", "").
					replaceFirst("Substring","").
					replaceFirst("substring","");
			if (!assignFmt.equalsIgnoreCase(varType)) varType="SUBSTRING";
		}

		
		// "Date:dd/MM/yyyy" leaves assignFmt as "dd/MM/yyyy".
		if (varType.contains("Date:") || varType.contains("DATE:") || varType.trim().toUpperCase().compareTo("DATE")==0) {
			assignFmt=varType.
					replaceFirst("Date:", "").
					replaceFirst("DATE:","").
					replaceFirst("date:","");
			// The bare type DATE gives no format, so the DATE case falls back to internalDateFormat.
			if (!assignFmt.equalsIgnoreCase(varType)) varType="DATE"; else assignFmt=null;
		}

		if (varType.contains("DataSet:") || varType.contains("dataset:") || varType.contains("DATASET:") || varType.contains("dataSet:") || varType.contains("Dataset:")) {
			assignFmt=varType.
					replaceFirst("DataSet:", "").
					replaceFirst("DATASET:","").
					replaceFirst("dataset:","").
					replaceFirst("dataSet:","").
					replaceFirst("Dataset:","");
			if (!assignFmt.equalsIgnoreCase(varType)) varType="DATASET";
		}
		
		// DNIDIGIT:ARG is the only document-digit form handled, and ARG is passed to DniDigit as
		// the country.
		if (varType.trim().compareToIgnoreCase("DNIDIGIT:ARG")==0) {
			varType = "DNIDIGIT";
			assignFmt = "ARG";
		}
		
		switch(varType.toUpperCase().trim()){
			case "DATASET":
				cmdDataSetAssign(assignFmt, varName, varFormat);
				break;
			
			// The value column is stored exactly as given, without variable resolution.
			case "STR":// it is a direct assignation [do not confuse with assertequals]
				
				variables.assignValue(varName, varFormat);
				break;
				
			
			case "FMT":
				// This case is locked with a suffix so it can optionally executes
				// a format to the assignation
				
				String aux = null;
				value = variables.resolveInternalValue(value);
				// The value is resolved and then formatted. For example, "%8s" with "abc" stores "
				// abc".
				aux=String.format(assignFmt, value
										);
				variables.assignValue(varName, aux);
				
				break;
				
			// The expression is resolved, converted to the internal number form using
			// decimalPoint, and evaluated by the MathEval created on first use. The result is then
			// formatted with externalNumberFormat before it is stored.
			case "MATH":
				String mathExpression = value;
				if (mathEval == null) mathEval = new MathEval();
				
				try {
					Utils tool = new Utils();
					mathExpression = variables.resolveInternalValue(mathExpression);
					try {
						mathExpression = tool.formatAsInternalNumber(mathExpression,decimalPoint);
					} catch (Exception e) {
						track.fail(e.getMessage());
						return;
					}
					aux = mathEval.result(mathExpression);
					try	{
						aux = tool.formatAsExternalNumber(aux, decimalPoint, externalNumberFormat);
					} catch (java.lang.NumberFormatException e){
						track.fail("Error en el formato del numero:"+e.getMessage()+"\n"+
									" formato actual:'"+externalNumberFormat+"'" );
						return;
					} catch (Exception e) {
						track.fail(e.getMessage());
						return;
					}
					variables.assignValue(varName, aux);
				} catch (ScriptException e) {
					track.fail(e);
				}
				break;
				
			case "DNIDIGIT":
				try {
					value = variables.resolveInternalValue(value);
					aux = new DniDigit().getDigit(assignFmt, value);
					variables.assignValue(varName, aux);
				} catch (ParseException e) {
					track.fail("Error en el parseo del Nro de DOCUMENTO para obtener su digito verificador\n"
								+"Doc:"+value+"\n"
								+"Pais:"+assignFmt+"\n"
								+"Mensaje:"+e.getMessage());
					return;
				}
				break;
				
			case "SUBSTRING":
				try {
					value = variables.resolveAlsoTimeValue(value);
				} catch (ParseException e) {
					track.fail("Error en el parseo del valor indicado en la columna value.\n"+e.getMessage());
					return;
				}
				Utils tools = new Utils();
				// Utils.functionArgs splits the name and its arguments. Index 1 and index 2 are
				// read as from and to, and an array shorter than four, or one with a non-null
				// fourth entry, is rejected.
				String[] resolveExp = tools.functionArgs("SUBSTRING"+assignFmt);
				if (resolveExp.length<4 || resolveExp[3]!=null) {
					track.fail("Substring: Error durante el analisis de Argumentos. "+
							"Array obtenido mayor a lo esperado.\n");
					return;
				}
				int from = Integer.parseInt(resolveExp[1]);
				int to = Integer.parseInt(resolveExp[2]);
				// The bounds follow String.substring with a clipped end. For "ABCDEFG", (2,5)
				// gives "CDE", (2,10) gives "CDEFG", and (8,9) fails.
				if (from > to || from < 0 || to < 0 || from > value.length()){
					track.fail("Substring: Error durante el analisis de Argumentos. " 
					+ "Error en los valores de los argumentos.\n");
					return;
				}
				if (to > value.length())
					to = value.length();
					aux = value.substring(from, to);
					variables.assignValue(varName, aux);
				break;
				
				// Se agrega un campo mas a la expresion. Se usa ':' para separar
			case "DATE":
				if (assignFmt !=null && assignFmt.compareTo("")!=0){
					// A format without a year gets the current year appended, both to the value
					// and as " yyyy" to the format, so "25/12" parsed with "dd/MM" is read as that
					// day in the current year.
					if(!assignFmt.contains("yy")){
						value=value+" "+Calendar.getInstance().get(Calendar.YEAR);
						assignFmt=assignFmt+" yyyy";
						track.debug("Formato modificado x falta de año:"+assignFmt);
					}
				}
				else
					// Me fijo el valor por defecto que pusimos para ser almacenados posteriormente
					assignFmt = internalDateFormat;
				Date auxDate = null;
				try {
					value = variables.resolveAlsoTimeValue(value);
				} catch (ParseException e) {
					track.fail("Error en el parseo de variable tipo DATE.\n"+e.getMessage());
					return;
				}
				// Parsed with the given format and currentLocale, then re-stored in
				// internalDateFormat and tagged as DATE, so later time comparisons can parse it
				// back.
				auxDate = new TimeResolve(variables, track, assignFmt, currentLocale).resolve(value);
				SimpleDateFormat storeFormat = new SimpleDateFormat(internalDateFormat, currentLocale); 
				String result=storeFormat.format(auxDate);
				variables.assignValue(varName, result,"DATE");
				break;
				
			// String.format pads but does not truncate with a width alone, so "%8s" keeps all 30
			// letters. A precision such as "%.8s" keeps the first 8.
			case "STRRANDOM":
				// El valor se usa como formato, por ej '%8s'
				aux=String.format(varFormat, generateRandomString());
				variables.assignValue(varName, aux);
				break;
				
			// Same as STRRANDOM, but the 30 characters are digits, and the first digit can be 0.
			case "INTRANDOM":
				// El valor se usa como formato, por ej '%8s'
				aux=String.format(varFormat, generateRandomIntString());
				variables.assignValue(varName, aux);
				break;

			case "STRRANDOMBARCODE":
				// Codigo de barras GS1 128 aleatorio
				aux = new BarCodeGS().RandomGS128();
				variables.assignValue(varName, aux);
				break;
				
			case "STRRANDOMCUIT":
				// First digits 55 and total length is going to be 11
				aux=String.format("55%8.8s", generateRandomIntString());
				aux += Cuit.digVerif(aux);
				variables.assignValue(varName, aux);
				break;
				
			// Prefixes 20 to the resolved document number and appends Cuit.digVerif's check digit.
			case "CUITBASEDONDNI":
				try {
					aux = "20"+variables.resolveAlsoTimeValue(varFormat);
				} catch (ParseException e) {
					throw track.fail("Error al procesar variable DATE."+e.getMessage());
				}
				aux += Cuit.digVerif(aux);
				variables.assignValue(varName, aux);
				break;
				
			
			default:
				throw track.fail("Excel Command :'ASSIGN' tiene un tipo '"+
						(varType.compareTo("")==0 ? "(Sin VARTYPE!!)" : varType) +"' no reconocido");
		}
	}

	/**
	 * Finds or creates the named dataset, moves its row pointer according to assignFmt, and copies
	 * the current row into the variables. A new dataset is backed by the DB connection named in
	 * the value column if one exists, or else by a CSV file, which defaults to name.csv.
	 */
	private void cmdDataSetAssign(String assignFmt, String dataSetName, String fileName) {
		DataSet dataSet=null;
		int indx=-1;
		boolean dSetFound=false;
		boolean dbFound=false;
		for (int i=0; i<dataSetCollection.size(); i++){
			if (dataSetCollection.get(i).getDataSetName()
					.compareToIgnoreCase(dataSetName)==0){
				indx = i;
				dSetFound = true;
				break;
			}
		}
		// The value column is checked first as a DB connection name. Only when no connection has
		// that name is it treated as a file name.
		if (!dSetFound){//No se encontro el dataset
			// Me fijo si es un dataset de DB
			String dataConnectName = fileName;
			for( int i=0; i<dbConnections.size(); i++){
				if(dbConnections.get(i).getConnectionName()
						.compareToIgnoreCase(dataConnectName)==0){
					indx = i;
					dbFound = true;
					break;
				}
			}
			if (dbFound){
				dataSet = new DataSet(dataSetName,dbConnections.get(indx),track);
				dataSetCollection.add(dataSet);
				// indx now points into dataSetCollection rather than into dbConnections, since the
				// line below reads from the dataset list.
				indx=dataSetCollection.indexOf(dataSet);
			}
		}
		if (!dSetFound && !dbFound) { // no encontro la conexion a base de datos
			if ( fileName == null ||
					"".compareToIgnoreCase(fileName.trim()) == 0 )
				fileName = dataSetName+".csv";//entonces le aplico el nombre de dataset por defecto .csv
			dataSet = new DataSet(dataSetName,fileName,track);
			if(dataSet == null){
				if(! track.failedTest()) track.fail("Error al crear el DataSet "+dataSetName+".  Avisar a GarreRel, Codigo de Error 'DataSet-Creation'");
				return;}
			dataSetCollection.add(dataSet);
			indx=dataSetCollection.indexOf(dataSet);
			dSetFound = true;
		}
		// NEXT and START are compared ignoring case. Any other suffix leaves the pointer where it
		// is, and the current row is assigned again.
		if (dbFound || dSetFound){	
			dataSet=dataSetCollection.get(indx);
			dataSet.setTrack(track);
			
			if (assignFmt.compareToIgnoreCase("NEXT")==0) 
				dataSet.pointNext();
			if (assignFmt.compareToIgnoreCase("START")==0) 
				dataSet.pointStart();
			
		}	
		// Asigna la fila actual del dataset a las variables
		dataSet.assignRowToVariables(variables);
	}

	/**
	 * Builds 30 letters alternating consonant and vowel, starting with a consonant because origen
	 * is 1 on the first pass, for example "bakeru...".
	 */
	private String generateRandomString() {
		StringBuffer randStr = new StringBuffer();
		int origen=0;
		for (int i=0; i<RANDOM_STRING_LENGTH; i++){
			origen++;
			String lista;
			if(origen%2==0){//alternar en las listas de vocales y consonantes
				lista=VOCALES_LIST;
			} else {
				lista=CONSONANTES_LIST;
			}
			int number	= getRandomNumber(lista.length());
			char ch 	= lista.charAt(number);
			randStr.append(ch);
		}
		return randStr.toString();
	}
	
	private String generateRandomIntString() {
		StringBuffer randStr = new StringBuffer();
		for (int i=0; i<RANDOM_STRING_LENGTH; i++){
			String lista=INTEGER_LIST;
			int number	= getRandomNumber(lista.length());
			char ch 	= lista.charAt(number);
			randStr.append(ch);
		}
		return randStr.toString();
	}
	
	/**
	 * Returns a value from 0 to length - 1, creating a new Random on each call.
	 */
	private int getRandomNumber(int length) {
		return new Random().nextInt(length);
	}

	/**
	 * Resolves a locator with failures enabled: an undefined name or an unknown type fails the
	 * test instead of returning null.
	 */
	private By getObject(Properties p, String objectName,
			String objectType) throws Exception {
		boolean shouldFail = true;
		return getObject(p, objectName,
				objectType, shouldFail);
	}

	private By getObject(Properties p, String objectName,
			String objectType, boolean shouldFail) throws Exception {
		String objectLocator;
		/**Si el nombre del objeto trae un argumento entre parentesis,
		 * se reemplaza '%bqa%' del localizador por ese argumento*/

		//busco parentesis abierto
		objectType=objectType.trim();
		
		// The name is resolved as a variable first, so it can come from a captured value.
		objectName =variables.resolveAlsoTimeValue(objectName);
		
		// Only the first "(" and the first ")" are used, and an empty argument list is rejected.
		if (objectName.indexOf("(")!=-1 ){
			int start=objectName.indexOf("(");
			int end=objectName.indexOf(")");
			//busco el parentesis que matchean
			if (end == -1) {
				if (shouldFail) {
					throw track.fail("Objeto a aplicar, tiene un parentesis sin cerrar:" + objectName);
				}
				return null;
			}
			String argumento=objectName.substring(start+1,end);
			if (argumento.length()==0) {
				if (shouldFail) {
					throw track.fail("Objeto a aplicar, tiene parentesis sin argumentos:" + objectName);
				}
				return null;
			}
			objectName=objectName.substring(0,start);
			objectLocator = p.getProperty(objectName);
			// Every %bqa% in the locator is replaced by the argument, as a literal string.
			objectLocator = replace(objectLocator, "%bqa%", argumento);

		}else {
			objectLocator = p.getProperty(objectName);
		}
		if (objectLocator == null ){
			if (!shouldFail)
				return null;
			track.fail
			("Error de escritura de TEST: el objeto '"+
					(objectName==null?"(Sin objectNAME!!)":objectName)+"' no esta definido en ningun archivo de propiedades");
		}
		// With no type given, any text before the first single colon is taken as the type. A "::"
		// such as an XPath axis is not split.
		if(objectType == null || objectType.equalsIgnoreCase("")){
			//Si no me especificaron un tipo de datos lo tomo desde el objeto en si.
			int separador = objectLocator.indexOf(":");
			if (separador != -1 && separador != objectLocator.indexOf("::")){
				objectType = objectLocator.substring(0, separador);
				objectLocator = objectLocator.substring(separador + 1);
			}
		}

		// Se consideran localizadores con ':' que no indican un tipo, ej: un numero de puerto HTTP
		// ID:askjdhklasjdhlj:8080
		int separador = objectLocator.indexOf(":");
		// A second prefix is stripped only when it names one of the seven known types. A colon
		// inside the locator itself, such as a port number, is kept.
		if (separador != -1 && separador != objectLocator.indexOf("::")){
			String auxObjectType = objectLocator.substring(0, separador);
			if ( auxObjectType.trim().compareToIgnoreCase("XPATH")==0 ||
					auxObjectType.trim().compareToIgnoreCase("CSS")==0 ||
					auxObjectType.trim().compareToIgnoreCase("CLASSNAME")==0 ||
					auxObjectType.trim().compareToIgnoreCase("NAME")==0 ||
					auxObjectType.trim().compareToIgnoreCase("ID")==0 ||
					auxObjectType.trim().compareToIgnoreCase("LINK")==0 ||
					auxObjectType.trim().compareToIgnoreCase("PARTIALLINK")==0){
				objectType = auxObjectType;
				objectLocator = objectLocator.substring(separador + 1);
			}
		}
			
		// An empty type or XPATH gives By.xpath. Any type outside the seven known names throws
		// when shouldFail is true.
		if (objectType == null || objectType.trim().equalsIgnoreCase("")|| objectType.equalsIgnoreCase("XPATH")){
			return By.xpath(objectLocator);
		} else if(objectType.equalsIgnoreCase("CLASSNAME")){
			return By.className(objectLocator);
		} else if(objectType.equalsIgnoreCase("NAME")){
			return By.name(objectLocator);
		} else if(objectType.equalsIgnoreCase("ID")){
			return By.id(objectLocator);
		} else if(objectType.equalsIgnoreCase("CSS")){
			return By.cssSelector(objectLocator);
		} else if(objectType.equalsIgnoreCase("LINK")){
			return By.linkText(objectLocator);
		} else if(objectType.equalsIgnoreCase("PARTIALLINK")){
			return By.partialLinkText(objectLocator);
		}
		else {
			if (shouldFail){
				Exception e = new Exception("Wrong object type:"+
						(objectType==null?"(Sin objectNAME!!)":objectType));
				track.fail(e);
				throw e;
			}
		}
		return null;
	}

	/**
	 * Tries buscarElementoAndWait up to tolerancia times, one second apart, and rethrows the last
	 * NoSuchElementException if all fail. Each try also waits out busy indicators and is subject
	 * to the driver's implicit wait.
	 */
	private WebElement buscarElemento(WebDriver driver, By search, Properties p) 
			throws NoSuchElementException {
		boolean found=false;
		WebElement retVal = null;
		NoSuchElementException lastException = 
				new NoSuchElementException("contact GarreRel. Error at buscarElemento()");
		int attempts=tolerancia;
		while (!found && attempts >0){
			try {
				retVal = buscarElementoAndWait(driver, search, p);
				found=true;
			} catch (org.openqa.selenium.NoSuchElementException exception) {
				lastException=exception;
				try {
					Thread.sleep(STANDARD_PACE);
					attempts--;
				} catch (InterruptedException e) {
					lastException = new NoSuchElementException("Error, se ha interrumpido la espera de timeout al buscar elementos.");
				}
			}
		} 
		if(!found) {
			throw lastException;
		}else {
			if ( retVal != null && scrollAndClick)
				cmdScrollToElement(retVal);
			return (retVal);
		}
	}

	/**
	 * A fixed two-second pause followed by a single lookup, for checks that expect the element to
	 * be absent.
	 */
	private WebElement buscarElementoSinTolerancia(WebDriver driver, By search, Properties p) 
			throws NoSuchElementException {
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			throw new NoSuchElementException
				("Error, se ha interrumpido la espera de timeout al buscar elementos.");
		}
		return buscarElementoAndWait(driver, search, p);
	}
	
	/**
	 * Finds the element once. On a miss it checks the busy indicators, and if one was showing and
	 * has gone, it searches once more. Otherwise it rethrows the first miss.
	 */
	private WebElement buscarElementoAndWait(WebDriver driver, By search, Properties p) 
			throws NoSuchElementException {
			WebElement retVal = null;
			boolean weHadWaited = false;
			try {
				retVal = driver.findElement(search);
			} catch (NoSuchElementException e) {
				weHadWaited = waitProcesandoMsg(p, driver);
				if ( !weHadWaited ) 
					throw e;
				retVal = driver.findElement(search);
			} catch(Exception e){
				System.err.println("Exception no atrapada con el primer buscarElemento(). Mensaje:\n"+
									e.getMessage());
				throw e;
			}
			if ( retVal != null && scrollAndClick)
				cmdScrollToElement(retVal);
			return (retVal);
	}

	/**
	 * Checks each WaitMsgList entry in order. An entry "CSS:spinnerObj" has type CSS and property
	 * name spinnerObj. The first indicator present is waited on until it disappears, with a
	 * 60-attempt limit. The method returns true only when such a wait happened.
	 */
	private boolean waitProcesandoMsg(Properties p, WebDriver driver) {
		boolean weHadWaited=false;
		if (waitMsgList==null || p==null) return false;
		for (String waitMsg:waitMsgList){
			String waitMsgType = waitMsg.split("\\s*:\\s*")[0];
			String waitMsgLocator = waitMsg.split("\\s*:\\s*")[1];
			By pleaseWaitMsg;
			try {
				boolean shouldFail = true;
				// Lookup runs with shouldFail false, so an entry whose property is undefined
				// yields null and is skipped instead of failing the step.
				pleaseWaitMsg = getObject(p, waitMsgLocator, waitMsgType,!shouldFail);//busco el elemento
			} catch (Exception e1) {
				pleaseWaitMsg = null;
			}
			try {
				if(pleaseWaitMsg!=null && driver.findElement(pleaseWaitMsg) != null){
					track.debug("Framework se detiene momentaneamente pues se ha detectado un"+
							" elemento de lista 'WaitMsgList' Son objetos que indican que se esta procesando"+
							" algo y el usuario debe esperar"+
							" Mensaje de espera detectado:"+waitMsgLocator+"("+waitMsgType+")."+
							" Timeout usado:60 seg.");
					try {
						cmdWaitUntilDisapear(p, waitMsgLocator, waitMsgType, "60");
					} catch (InterruptedException e) {
						// Esperando que el objeto que indica que estoy "procesando" me dejen
						System.err.println("El locator Fue detectado....ERROR EN LA ESPERA:"+waitMsgLocator);
						track.fail(e);
					}
					weHadWaited=true;
					break;
				}
			} catch (NoSuchElementException e){
				//continuo el for, no lo tengo
			}
		}
		return weHadWaited;
	}

		/**
		 * Replaces every occurrence of target literally, without regex, scanning left to right.
		 * After each replacement the search restarts in the remaining text, so replacement text is
		 * never re-scanned. For example, "//tr[%bqa%]/td[%bqa%]" with "3" gives "//tr[3]/td[3]".
		 */
		private String replace(String result, String target, String replacement) 
		{
			String destino = "";
			int len = target.length();
            int i = -1; 
            while ((i=result.indexOf(target, i + 1)) != -1){
                destino += result.substring(0, i);
                destino += replacement;
                result   = result.substring(i + len);
                i = -1;
            }
            return destino + result;
        }
}
