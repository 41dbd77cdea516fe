/*
 * Reads an .xls test suite into TestSuite, TestCase and TestStep objects and runs its rows as
 * Selenium steps. The constructor checks the suite file, merges system.properties with same-named
 * environment variables into JVM system properties, loads the object repository and clears earlier
 * suite tracks, so it must finish before load or testLine. load turns each sheet into a case and
 * each row after the header into a step. testLine and baseMethod then run one row: a named row
 * opens a new TestTrack, a browser cell replaces the static driver built by getBrowserDriver, and
 * the keyword goes to UIOperation.
 */
package com.garrerel.gobqa.api;

import com.garrerel.gobqa.impl.CheckJScriptError;
import com.garrerel.gobqa.impl.ReadObject;
import com.garrerel.gobqa.impl.SuiteTrack;
import com.garrerel.gobqa.impl.SuiteUtils;
import com.garrerel.gobqa.impl.TestTrack;
import com.garrerel.gobqa.impl.UIOperation;
import com.garrerel.gobqa.impl.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.openqa.selenium.Proxy;
import org.openqa.selenium.UnexpectedAlertBehaviour;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * The driver and the remote settings are static, so every loader in one JVM shares one browser;
 * the other fields belong to one suite.
 */
public class SuiteLoader {

    /**
     * The browser every step runs in. baseMethod replaces it whenever a row names a browser, and
     * StopService releases it.
     */
    public static WebDriver webdriver = null;
    /**
     * Stays true until the first REMOTE browser row. After that the remote settings below are read
     * once per JVM and reused by every later REMOTE row.
     */
    static boolean firstRemote = true;
    /**
     * Holds "false" when remote runs are off; otherwise it holds the goBqa_RemoteActive value. The
     * credentials and browser fields below are filled only in the second case.
     */
    static String remoteActive = "";
    static String remoteDvrUserName = "";
    static String remoteDvrAccessKey = "";
    static String browserName = "";
    static String browserVersion = "";
    static String platform = "";
    /**
     * Holds "ON" or "OFF". When it is ON, suiteWarmUp logs each property it assigns to stderr.
     */
    static String debugMode = "OFF";
    /**
     * Counts named cases across all loaders in the JVM and numbers them: the third named case
     * "login" of suite "s" becomes "s_003_login". %03d only pads, so case 1000 gives
     * "s_1000_login".
     */
    static int tcCount = 0;    
    private final File suiteFile;
    private final File propsFile;
    /**
     * The current case's track. A named row replaces it, and SuiteRunner reads it afterwards for
     * difName.
     */
    TestTrack track = new TestTrack();
    /**
     * Set by each named row and kept for the unnamed rows that follow it in the same case.
     */
    boolean skipTestCase = false;
    /**
     * Width of the grid that getDataFromDataprovider builds. The default 8 matches the eight cells
     * addRow reads, and the MaxColumns property overrides it.
     */
    private int MAX_COLUMNS = 8;
    private String suiteName;
    private String UrlHub = "";
    private String suiteFileName;
    private String propsFileName;
    private String modulePath;
    /**
     * Sheet name taken from the PrgmPage property and handed to SuiteUtils.readPrmg; it stays null
     * when the property is unset.
     */
    private String ProgramPage = null;
    /**
     * Object repository passed to every UIOperation.perform call; it stays null when loading it
     * fails.
     */
    private Properties allObjects;

    /**
     * Resolves the suite file to an absolute path and fails fast if it is missing or unreadable. A
     * missing properties file next to it is accepted; an unreadable one is not. Then it warms the
     * suite up, so load, getDataFromDataprovider and testLine find the configuration read.
     */
    public SuiteLoader(File suiteFile) {
        this.suiteFile = suiteFile.getAbsoluteFile();
        if (!this.suiteFile.exists()) {
            throw new IllegalArgumentException(String.format("Suite file [%s] does not exist", this.suiteFile));
        }
        if (!this.suiteFile.canRead()) {
            throw new IllegalArgumentException(String.format("Suite file [%s] is not readable", this.suiteFile));
        }

        Path path = Paths.get(suiteFile.toURI());
        Path parent = path.getParent();

        String fileName = path.getFileName().toString();
        // The check is case-sensitive and exact, so "suite.XLS" and "suite.xlsx" are both
        // rejected.
        if (!fileName.endsWith(".xls")) {
            throw new IllegalArgumentException("Invalid suite file extension: " + suiteFile);
        }
        // Drops the four characters of ".xls": "login.xls" gives "login", which names both the
        // suite and its properties file.
        suiteName = fileName.substring(0, fileName.length() - 4);
        // This file is only checked for readability. The object repository that suiteWarmUp loads
        // comes from a path built from the suite name instead.
        propsFile = new File(parent.toFile(), suiteName + ".properties");
        if (propsFile.exists() && !propsFile.canRead()) {
            throw new IllegalArgumentException(String.format("Suite properties file [%s] is not readable", propsFile));
        }

        System.out.println("suiteFile = " + this.suiteFile);
        System.out.println("propsFile = " + propsFile);
        System.out.println("suiteName = " + suiteName);
        // A file named just ".xls" gives an empty name, so suiteWarmUp falls back to this class's
        // simple name and package path.
        suiteWarmUp(suiteName);
    }

    /**
     * The order is close, then quit. The field is cleared even when no driver exists, so a second
     * call only sets null again.
     */
    public static void StopService() throws InterruptedException {
        if (webdriver != null) {
            webdriver.close();
            webdriver.quit();
        }

        webdriver = null;
    }

    /**
     * Builds the relative module path from the name. An empty name gives
     * "com/garrerel/gobqa/api/SuiteLoader"; "login" gives "baires_qa/testcases/login". The .xls
     * and .properties names are derived from that path.
     */
    private void suiteWarmUp(String suiteNameArg) {
        if (suiteNameArg.compareTo("") == 0) {
            suiteName = this.getClass().getSimpleName();
            modulePath = getClass().getCanonicalName();
            modulePath = modulePath.replaceAll("\\.", "/");
        } else {
            suiteName = suiteNameArg;
            modulePath = "baires_qa/testcases/" + suiteName;
        }
        suiteFileName = modulePath + ".xls";
        propsFileName = modulePath + ".properties";

        Properties p = new Properties();
        // The path is relative to the working directory. If the file is missing or unreadable,
        // this only logs and p stays empty, so no property is copied below.
        try (InputStream stream = new FileInputStream(new File(Paths.get("src/test/resources/system.properties").toString()))) {
            p.load(stream);
        } catch (IOException e) {
            System.err.println("Error al abrir el archivo de Properties");
            System.err.println(e.getMessage());
        }
        // inicializo con lo que haya quedado de env_var o system.properties
        String aux = System.getenv("debugMode") != null ? System.getenv("debugMode") : p.getProperty("debugMode");

        // The environment wins over the file. A non-empty value is trimmed and upper-cased, so "
        // on" becomes "ON"; anything other than ON or OFF throws. An empty value leaves the
        // previous static value.
        if (aux != null && "".compareTo(aux) != 0) {
            debugMode = aux.trim().toUpperCase();
            if (debugMode.compareToIgnoreCase("OFF") != 0
                    && debugMode.compareToIgnoreCase("ON") != 0) {
                throw new RuntimeException("La property 'debugMode' tiene un valor inadecuado a en archivo de configuracion ´system.properties'. \nPuede ser 'On' u 'Off' o no estar definida");
            }
        }
        if (aux != null) {
            if (aux.trim().compareToIgnoreCase("ON") == 0) {
                debugMode = "ON";
            }
        }

        // Each key in system.properties becomes a trimmed system property, and an environment
        // variable with the same name overrides the file: file ResourceDir=res with environment
        // ResourceDir=/data gives "/data". Keys that exist only in the environment are not copied.
        for (Enumeration<?> e = p.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement(), envValue = System.getenv(key);
            if (envValue != null) {
                System.setProperty(key, envValue.trim());
                if (debugMode.compareToIgnoreCase("ON") == 0) {
                    System.err.println("SYSTEM PROPERTIES: asignando x ambiente '" + key + "'='" + envValue + "'");
                }
            } else {
                String value = p.getProperty(key);
                if (value != null) {
                    value = value.trim();
                } else {
                    value = "";
                }
                System.setProperty(key, value);
                if (debugMode.compareToIgnoreCase("ON") == 0) {
                    System.err.println("SYSTEM PROPERTIES: asignando x system.properties '" + key + "'='" + value + "'");
                }
            }
        }
        // This is read after the merge, so an environment variable can choose the program sheet.
        if (System.getProperty("PrgmPage") != null) {
            ProgramPage = System.getProperty("PrgmPage");
        }
        // These defaults apply only when no source defines the key. A key present with an empty
        // value becomes "" in the loop above and keeps that value.
        if (System.getProperty("dbRetryTime") == null) {
            System.setProperty("dbRetryTime", "30");
        }
        if (System.getProperty("Personality") == null) {
            System.setProperty("Personality", "Normal");
        }
        if (System.getProperty("MaxColumns") != null)
        {
            // A value that is not an integer, including "" from an empty key, makes parseInt throw
            // NumberFormatException and aborts construction.
            MAX_COLUMNS = Integer.parseInt(System.getProperty("MaxColumns"));
        }
        ReadObject object = new ReadObject();
        try {
            // On IOException this only logs the error, and allObjects stays null.
            allObjects = object.getObjectRepository(propsFileName);
        } catch (IOException e1) {
            System.err.println("Error al cargar los objetos de " + propsFileName);
            e1.printStackTrace();
        }
        // limpio la suite previa de traks
        new SuiteTrack(suiteName).clean();
    }

    /**
     * Sheets become cases in workbook order, named after the sheet. The row check throws inside
     * the lambda, which aborts the whole load.
     */
    public TestSuite load() throws IOException {
        TestSuite result = new TestSuite(suiteName, this);
        Workbook workbook = SuiteUtils.loadSuite(suiteFile);

        workbook.sheetIterator().forEachRemaining(sheet -> {
            TestCase testCase = result.addTestCase(sheet.getSheetName());
            // This is an index span: a sheet using rows 0 to 2 gives 2 and passes, while a header
            // with a single step row gives 1 and throws.
            int rowCount = sheet.getLastRowNum() - sheet.getFirstRowNum();
            if (rowCount < 2) {
                throw new IllegalArgumentException(String.format("Suite file [%s] has an invalid number of rows", suiteFile));
            }

            Iterator<Row> iterator = sheet.rowIterator();
            // The first row yielded is the header. rowIterator returns only rows that exist, so
            // blank lines inside the sheet yield no steps.
            Row titleRow = iterator.next();
            iterator.forEachRemaining(row -> addRow(testCase, row));
        });
        return result;
    }

    /**
     * Columns 1 to 7 become the step, in the order run flag, browser, keyword, object, object
     * type, value and comment. The case name comes from the sheet instead.
     */
    private void addRow(TestCase testCase, Row row) {
        String testcaseName = getCellValue(row, 0);
        String execute = getCellValue(row, 1);
        String browser = getCellValue(row, 2);
        String keyword = getCellValue(row, 3);
        String object = getCellValue(row, 4);
        String objectType = getCellValue(row, 5);
        String value = getCellValue(row, 6);
        String comentario = getCellValue(row, 7);

        testCase.addStep(execute, browser, keyword, object, objectType, value, comentario);
    }

    /**
     * A missing cell gives null. A numeric cell gives its text as shown, so 5 gives "5". Another
     * non-text cell makes POI throw on getStringCellValue.
     */
    private String getCellValue(Row row, int cellnum) {
        Cell cell = row.getCell(cellnum);
        if (cell != null && cell.getCellType() == CellType.NUMERIC) return new DataFormatter().formatCellValue(cell);
        return cell != null ? cell.getStringCellValue() : null;
    }

    /**
     * Returns one row of strings per sheet row after the header, MAX_COLUMNS wide. The path is
     * plain concatenation, so ResourceDir needs its own trailing separator, as in "res/" +
     * "baires_qa/testcases/login.xls".
     */
    public Object[][] getDataFromDataprovider() throws IOException {
        Object[][] object = null;
        String path = System.getProperty("ResourceDir") + suiteFileName;
        path = Paths.get(path).toString();
        File TestDataFile = new File(path);
        if (!TestDataFile.exists()) {
            String errMsg = "Error.  El archivo " + path + " no existe.";
            System.err.print(errMsg);
            throw new IOException(path);
        }
        Sheet PrgmPage = SuiteUtils.readPrmg(System.getProperty("ResourceDir"), suiteFileName, ProgramPage);
        // Find number of rows in Excel file

        int rowCount = PrgmPage.getLastRowNum() - PrgmPage.getFirstRowNum();
        // Create a loop over all the rows of excel file to read it
        object = new Object[rowCount][MAX_COLUMNS];
        // Sheet rows 1 to rowCount are read, so sheet rows 0 to 3 give three data rows.
        for (int i = 0; i < rowCount; i++) {
            // Loop over all the rows
            Row row = PrgmPage.getRow(i + 1);
            // getLastCellNum is one past the last cell index. With 8 columns, a cell in index 7
            // gives 8 and passes; one in index 8 gives 9 and throws.
            if (row != null && row.getLastCellNum() > MAX_COLUMNS) {
                String errMsg = "Error en la configuracion del Programa '" + suiteFileName
                        + "'. Demasiadas columnas(" + row.getLastCellNum()
                        + " en la fila '" + (i + 1) + "'. Max colums=" + MAX_COLUMNS;
                System.err.println(errMsg);
                throw new IOException(errMsg);
            }
            for (int j = 0; j < MAX_COLUMNS; j++) {
                // Absent rows and cells become "". Present cells go through toString, which for a
                // plain numeric 5 gives "5.0", unlike getCellValue's "5".
                if (row != null && row.getCell(j) != null) {
                    String s = row.getCell(j).toString();
                    object[i][j] = s;
                } else {
                    object[i][j] = "";
                }
            }
        }
        return object;
    }

    /**
     * A non-empty name starts a case: "skip" in the run cell, trimmed and in any case, marks the
     * whole case. Unnamed rows inherit that decision, and a skipped case never reaches baseMethod,
     * so no track is opened for it.
     */
    public void testLine(String testcaseName, String testActive, String browser, String keyword,
            String objectName, String objectType, String value, String comment) throws Exception {
        if (!(testcaseName == null || testcaseName.length() == 0)) {
            skipTestCase = testActive != null && testActive.trim().compareToIgnoreCase("skip") == 0;
            tcCount += 1;
            testcaseName = suiteName + "_" + String.format("%03d", tcCount) + "_" + testcaseName;
        }

        if (!skipTestCase) {
            baseMethod(testcaseName, browser, keyword, objectName, objectType, value, comment);
        }
    }

    /**
     * Builds a new driver for the browser name, matched case-insensitively. When goBqa_Proxy is
     * set, that one proxy serves HTTP, FTP and SSL alike. It sets no SOCKS entry: the driver then
     * wants a socksVersion, which Selenium 3.141.59 cannot read back, and no browser starts.
     */
    public WebDriver getBrowserDriver(String testcaseName, String browser, String capabilityList) throws Exception {
        // The service exists only when an executable named chromedriver sits in the home
        // directory, and getWebDriver uses it only under the teamcity property.
        ChromeDriverService chromeDriverService = null;
        String userHome = System.getProperty("user.home");
        if (userHome != null && !userHome.isEmpty()){
            File chromeDriverFile = new File(System.getProperty("user.home"), "/chromedriver");
            if (chromeDriverFile.exists()) {
                chromeDriverService = new ChromeDriverService.Builder().usingDriverExecutable(chromeDriverFile).usingAnyFreePort().build();
            }
        }
        String PROXY = System.getProperty("goBqa_Proxy");

        DesiredCapabilities cap = new DesiredCapabilities();
        if (PROXY != null) {
            Proxy proxy = new Proxy();
            proxy.setHttpProxy(PROXY)
                    .setFtpProxy(PROXY)
                    .setSslProxy(PROXY);
            cap.setCapability("proxy", proxy);
        }
        // With PEDANTIC in any case, the capabilities, proxy included, go through initJSChecker,
        // and the object it returns is used from here on.
        String personality = System.getProperty("Personality");
        if (personality != null
                && personality.trim().compareToIgnoreCase("PEDANTIC") == 0) {
            System.err.println("SETEADO PEDANTIC.....");
            cap = new CheckJScriptError().initJSChecker(cap);
        }

        WebDriver retWebDriver = null;
        // Matching is case-insensitive, so "chrome" selects CHROME; browser must not be null.
        switch (browser.toUpperCase()) {

            case "REMOTE":
                // Remote mode is active unless goBqa_RemoteActive is unset or "false" in any case.
                // Values read here are kept for the JVM, so later changes to the environment are
                // not seen.
                if (firstRemote) {
                    firstRemote = false;
                    remoteActive = System.getenv("goBqa_RemoteActive");

                    if (remoteActive != null && remoteActive.compareToIgnoreCase("false") != 0) {
                        track.setRemoteActive();
                        remoteDvrAccessKey = System.getProperty("goBqa_remoteDvrAccessKey");
                        remoteDvrUserName = System.getProperty("goBqa_remoteDvrUserName");
                        browserName = System.getenv("goBqa_browser");
                        browserVersion = System.getenv("goBqa_browserVersion");
                        platform = System.getenv("goBqa_platform");
                    } else {
                        remoteActive = "false";
                        track.setRemoteInactive();
                    }

                }
                // remoteActive is never null here: the first REMOTE call leaves either the
                // environment value or "false".
                if (remoteActive.compareToIgnoreCase("false") == 0) {
                    // remote execution disabled: fall back to a local Chrome driver
                    retWebDriver = getWebDriver(chromeDriverService, cap);
                } else {
                    // Credentials come from system properties, while browser, version and platform
                    // come from the environment. Missing browser and platform default to Chrome
                    // and linux; a missing version is left unset. goBqa_remoteHubUrl points at another
                    // grid; by default it is SauceLabs' with those credentials.
                    UrlHub = System.getProperty("goBqa_remoteHubUrl", "https://" + remoteDvrUserName + ":" + remoteDvrAccessKey + "@ondemand.saucelabs.com:443/wd/hub");
                    cap.setCapability("browserName", browserName == null ? "Chrome" : browserName);
                    cap.setCapability("passed", false);
                    if (browserVersion != null) {
                        cap.setCapability("version", browserVersion);
                    }
                    cap.setCapability("platform", platform == null ? "linux" : platform);
                    if (testcaseName != null) {
                        cap.setCapability("name", testcaseName);
                    }
                    // A malformed hub URL makes the URL constructor throw MalformedURLException
                    // before any session starts.
                    retWebDriver = new RemoteWebDriver(new URL(UrlHub), cap);
                }
                break;
            case "FIREFOX":
                // Firefox receives the proxy and PEDANTIC capabilities but none of the Chrome
                // options.
                retWebDriver = new FirefoxDriver(cap);
                track.debug("Atencion: El driver de Firefox no levanta maximizado. CUIDADO con los tests que asuman eso.");
                break;

            case "CHROME":
                ChromeOptions options = new ChromeOptions();
                Map<String, Object> prefs = new HashMap<>();
                prefs.put("profile.default_content_settings.popups", 0);
                options.addArguments("disable-extensions");

                prefs.put("credentials_enable_service", false);
                prefs.put("password_manager_enabled", false);

                // The preferences travel as Chrome's "prefs" experimental option, next to the
                // fixed arguments below.
                options.setExperimentalOption("prefs", prefs);
                options.addArguments("chrome.switches", "--disable-extensions");
                options.addArguments("--test-type");
                options.addArguments("--start-maximized");
                options.addArguments("disable-infobars");
                // Extra arguments come from chrome.options through Utils.justArgs, and those equal
                // to the fixed ones are skipped, so they are not added twice. When the whole
                // string contains "headless", the window-size argument is added once for each
                // extra argument kept.
                String optCapabilities = System.getProperty("chrome.options");
                if (optCapabilities != null) {
                    String chromeArgs[];
                    Utils tools = new Utils();
                    chromeArgs = tools.justArgs(optCapabilities);
                    for (int i = 0; i < chromeArgs.length; i++) {
                        if (chromeArgs[i].compareTo("chrome.switches") != 0
                                && chromeArgs[i].compareTo("--disable-extensions") != 0
                                && chromeArgs[i].compareTo("--test-type") != 0
                                && chromeArgs[i].compareTo("--start-maximized") != 0
                                && chromeArgs[i].compareTo("disable-infobars") != 0) {
                            options.addArguments(chromeArgs[i]);
                            if (optCapabilities.contains("headless")) {
                                options.addArguments("--window-size=1366,768");

                            }

                        }
                    }
                }

                // The options travel under the "chromeOptions" capability, and alerts left open
                // are accepted automatically.
                cap.setCapability("chromeOptions", options);
                cap.setCapability("unexpectedAlertBehaviour", UnexpectedAlertBehaviour.ACCEPT);
                retWebDriver = getWebDriver(chromeDriverService, cap);
                break;

            case "CHROMECANARY":
                // This builds the same preferences as CHROME with a fixed binary, but it reads no
                // chrome.options and does not add disable-infobars.
                ChromeOptions optionsCanary = new ChromeOptions();
                Map<String, Object> prefsCanary = new HashMap<>();
                prefsCanary.put("profile.default_content_settings.popups", 0);
                optionsCanary.addArguments("disable-extensions");
                optionsCanary.addArguments("--start-maximized");

                prefsCanary.put("credentials_enable_service", false);
                prefsCanary.put("password_manager_enabled", false);

                optionsCanary.setBinary("C:\\Users\\testuser\\AppData\\Local\\Google\\Chrome SxS\\Application\\chrome.exe");

                optionsCanary.setExperimentalOption("prefs", prefsCanary);
                optionsCanary.addArguments("chrome.switches", "--disable-extensions");
                optionsCanary.addArguments("--test-type");

                cap.setCapability("chromeOptions", optionsCanary);
                cap.setCapability("unexpectedAlertBehaviour", UnexpectedAlertBehaviour.ACCEPT);
                retWebDriver = getWebDriver(chromeDriverService, cap);
                break;

            case "CHROMEBETA":
                // Like the Canary branch, but with the Beta binary.
                ChromeOptions optionsBeta = new ChromeOptions();
                Map<String, Object> prefsBeta = new HashMap<>();
                prefsBeta.put("profile.default_content_settings.popups", 0);
                optionsBeta.addArguments("disable-extensions");
                optionsBeta.addArguments("--start-maximized");

                prefsBeta.put("credentials_enable_service", false);
                prefsBeta.put("password_manager_enabled", false);

                optionsBeta.setBinary("C:\\Program Files (x86)\\Google\\Chrome Beta\\Application\\chrome.exe");

                optionsBeta.setExperimentalOption("prefs", prefsBeta);
                optionsBeta.addArguments("chrome.switches", "--disable-extensions");
                optionsBeta.addArguments("--test-type");

                cap.setCapability("chromeOptions", optionsBeta);
                cap.setCapability("unexpectedAlertBehaviour", UnexpectedAlertBehaviour.ACCEPT);
                retWebDriver = getWebDriver(chromeDriverService, cap);
                break;

            // IE and any unknown name throw before a driver is built.
            case "IE":
                throw new Exception("No driver programmed for IE...yet");

            default:
                throw new Exception("No driver programmed for '" + browser + "'.\n Check drivers at http://docs.seleniumhq.org/download and send a mail to support@vendor.example with the news");
        }
        return (retWebDriver);
    }

    /**
     * The service branch needs teamcity set to "true" in any case and a service built from the
     * home directory. That constructor takes no capabilities, so the options, proxy and alert
     * settings apply only on the other branch.
     */
    private WebDriver getWebDriver(ChromeDriverService chromeDriverService, DesiredCapabilities cap) {
        String teamcity = System.getProperty("teamcity"); 
        ChromeDriver chromeDriver;
        if (teamcity != null && teamcity.equalsIgnoreCase("true") && chromeDriverService != null) {
            chromeDriver = new ChromeDriver(chromeDriverService);
        } else {
            chromeDriver = new ChromeDriver(cap);
        }
        return chromeDriver;
    }

    /**
     * The order matters: the new driver is built before the track opens, so OpenTrack receives it.
     * A browser cell on an unnamed row swaps the driver and hands it to the current track.
     */
    public void baseMethod(String testcaseName, String browser,
            String keyword, String objectName, String objectType,
            String value, String comment) throws Exception {

        if (!(browser == null || browser.trim().length() == 0)) {
            browser = browser.trim();
            if (webdriver != null) {
                webdriver.close();
                webdriver.quit();
                webdriver = null;
            }

            webdriver = getBrowserDriver(testcaseName, browser, value);
            if (testcaseName == null || testcaseName.trim().length() == 0) {
                track.setWebdriver(webdriver);
            }
        }

        // A named row closes the previous track and opens a fresh one with this row's browser and
        // driver.
        if (!(testcaseName == null || testcaseName.trim().length() == 0)) {
            testcaseName = testcaseName.trim();
            if (track != null) {
                track.close();
            }
            track = new TestTrack();
            track.OpenTrack(testcaseName, browser, webdriver);
        }

        // Once a step fails, the remaining rows of the case do nothing until the next named row
        // opens a new track.
        if (track.failedTest()) {
            return;
        }

        // SuiteRunner passes empty strings instead of nulls, so each of its rows that gets this
        // far is recorded and performed.
        if (testcaseName != null || keyword != null) {
            UIOperation operation = new UIOperation(webdriver);
            track.record(keyword, objectName, objectType, value, comment);
            operation.perform(allObjects, keyword, objectName, objectType, value, track);
        }
    }
}
