/*
 * Builds HTML test reports for one suite from the result files in the output directory, plus an
 * index page covering every suite found there. clean() clears the suite's earlier files and writes
 * an in-progress page, and printReport() later writes its final report to the same file name,
 * replacing that page. Both fill classpath templates by replacing placeholder words, copy the
 * image resources next to the pages, and end by rebuilding index.html. The pass and fail counters
 * are fields that exploreDirectory increments and that printReport reads right after that scan.
 * When a checkout directory property is set, the suite's pages and resources are also zipped
 * there.
 */
package com.garrerel.gobqa.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class SuiteTrack {
	
	String suiteName;
	String TeamCityCheckOutDirectory;
	/**
	 * Incremented only by exploreDirectory for .suc and .dif files and never reset, so each
	 * printReport call adds to the counts left by the previous call.
	 */
	int successCases=0;
	int failCases=0;
	/**
	 * Built as the working directory plus the OutputDirectory property; every page, result file
	 * and the htmlResources folder is read from or written under it.
	 */
	String outputDir;
	
	/**
	 * Everything found for one test case: the .suc or .dif result file serves as the log, plus an
	 * optional screenshot, source and any other file.
	 */
	class Entry {
		String testName=null;
		String logFileName=null;
		String imageFileName=null;
		String sourceFileName=null;
		String surpriseFileName=null;
		boolean success=false;
	}
	
	/**
	 * Per-suite tallies for the index page; suiteFileName is that suite's HTML page and stays null
	 * when the directory holds no page for it.
	 */
	class IndexEntry {
		String suiteName=null;
		String suiteFileName=null;
		int success=0;
		int fails=0;
	}
	
	public SuiteTrack(String name) {
		suiteName=name;
		// May be null or empty; printReport builds the zip only when it is neither.
		TeamCityCheckOutDirectory=System.getProperty("TeamCityCheckOutDirectory");
		outputDir=System.getProperty("user.dir")+"/"+System.getProperty("OutputDirectory"); 
	}
	
	public void clean() {
		File folder = new File(Paths.get(outputDir).toString());
		// mkdir creates only the last folder, and listFiles returns null when the path is not a
		// readable directory, so a missing parent or a bad OutputDirectory stops the run here.
		if ( !folder.exists() ) folder.mkdir();
		if(folder.listFiles()==null) throw new RuntimeException("Falta definir OutputDirectory (system.properties) o hay un error asociado a ese directorio.");
		
		String bqaClean=System.getProperty("bqa_clean");
		// Deleting is the default: it is skipped only when bqa_clean is set to something other
		// than TRUE, with case and surrounding spaces ignored.
		if ( bqaClean==null || bqaClean.toUpperCase().trim().compareTo("TRUE")==0 ) {
		    for (final File f : folder.listFiles()) {
		    	// Matches this suite's result files such as 'Login_case1.suc' and its own outputs
		    	// such as 'Login.html' and 'Login.zip'.
		    	if (f.getName().startsWith(suiteName+"_") || f.getName().startsWith(suiteName+".") ) {
		    		f.delete();
		    	}
		    }
		}
		// Writes the in-progress page and rebuilds the index, so the suite shows up while its
		// tests are still running.
		runningReport();
	}

	/**
	 * Fills suiteRunning.xml into '<suite>.html'; printReport later overwrites the same file with
	 * the final report.
	 */
	private void runningReport() {
		String outputFile = outputDir + "/" + suiteName + ".html";
		
		InputStream in = getClass().getResourceAsStream("/suiteRunning.xml");
		String html;
		try {
			// If reading fails, the message text becomes the page body, so a page is still
			// written.
			html = IOUtils.toString(in);	
        } catch (IOException iox) {
        	iox.printStackTrace();
        	html = "No se puede Leer el template de Html 'suiteRunning.xml'";
        } finally {
            try {
				in.close();
			} catch (IOException e) {
				html = "No se puede Cerrar el template de Html 'suiteRunning.xml'";
				e.printStackTrace();
			}
        }
		
		copyResources(outputDir);
		
		// replaceAll treats its first argument as a regex and '$' or '\' in the replacement as
		// special, so a suite name is inserted literally only when it contains neither.
		html=html.replaceAll("suiteName", suiteName);
		// Day/month and 24-hour time, with no year.
		DateFormat df = new SimpleDateFormat("dd/MM - HH:mm");
		String sdt = df.format(new Date(System.currentTimeMillis()));
		html=html.replaceAll("TIMESTAMP",sdt);
		PrintWriter out = null;
		try {
			// If the file cannot be created, the method returns early and the index is not
			// rebuilt.
			out = new PrintWriter(Paths.get(outputFile).toString());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		if(html==null) {
			System.err.println("ERROR:Imprimiendo el reporte de test: El html file esta en nulo! (file:"+outputFile+")");
		} else {
			out.println(html);
		}
		out.close();

		constructIndex(outputDir);
	}
	
	public void printReport() {
		String outputFile = outputDir + "/" + suiteName + ".html";
		
		InputStream in = getClass().getResourceAsStream("/suiteReport.xml");
		String html;
		try {
			html = IOUtils.toString(in);
        } catch (IOException iox) {
        	iox.printStackTrace();
        	html = "No se puede Leer el template de Html";
        } finally {
            try {
				in.close();
			} catch (IOException e) {
				html = "No se puede Cerrar el template de Html";
				e.printStackTrace();
			}
        }
		
		copyResources(outputDir);
		
		// Must come before the placeholder replacements below, because this scan is what fills
		// successCases and failCases.
		HashMap<String,Entry> testCases = exploreDirectory(Paths.get(outputDir));
		
		html=html.replaceAll("suiteName", suiteName);
		UIOperation uiOperation=new UIOperation(null);
		// When getParanake() is false, the SUC placeholder receives a notice text instead of the
		// success count.
		if ( !uiOperation.getParanake() ) {
			System.err.println("WARNING: Demo mode active - Limited functionality.\n Please contact 'info@examplesoft.example' to get a full version");
			html=html.replaceAll("SUC", "<h2>ATENCION: Modo DEMO - Funcionalidad Limitada-Contactar a ExampleSoft.</h2><br><h2>Please contact 'info@examplesoft.example' to get a full version</h2>");
		} else {
			html=html.replaceAll("SUC", ""+successCases);
		}
		html=html.replaceAll("SUC", ""+successCases);
		html=html.replaceAll("FAIL", ""+failCases);
		// Example: 7 .suc files and 2 .dif files give TOTAL_CASOS 9.
		html=html.replaceAll("TOTAL_CASOS", ""+(failCases+successCases));
		DateFormat df = new SimpleDateFormat("dd/MM - HH:mm");
		String sdt = df.format(new Date(System.currentTimeMillis()));
		html=html.replaceAll("TIMESTAMP",sdt);
		// The TreeMap orders the rows by test-case name.
		html=html.replaceAll("FILAS_DE_LA_TABLA",""+entriesToHtmlTable( new TreeMap<>(testCases) ) );
		PrintWriter out = null;
		try {
			out = new PrintWriter(Paths.get(outputFile).toString());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		if(html==null) {
			System.err.println("ERROR:Imprimiendo el reporte de test: El html file esta en nulo! (file:"+outputFile+")");
		} else {
			out.println(html);
		}
		out.close();

		if ( TeamCityCheckOutDirectory!=null && "".compareTo(TeamCityCheckOutDirectory)!=0) {
			createZipReport();
		}
		
		// Rebuilt after the suite page is written, so the index picks up this suite's final counts
		// and page link.
		constructIndex(outputDir);
	}
	
	/**
	 * Writes index.html for every suite whose files are in the directory, not just this one, so it
	 * also reflects files that other suites left there.
	 */
	private void constructIndex(String outputDir) {
		String outputFile = outputDir + "/" + "index.html";
		
		InputStream in = getClass().getResourceAsStream("/indexReport.xml");
		String html;
		try {
			html = IOUtils.toString(in);
        } catch (IOException iox) {
        	iox.printStackTrace();
        	html = "No se puede Leer el template de indexReport.xml para hacer el Html";
				iox.printStackTrace();
        } finally {
            try {
				in.close();
			} catch (IOException e) {
				html = "No se puede CERRAR el template de indexReport.xml para hacer el Html";
				e.printStackTrace();
			}
        }
		
		HashMap<String,IndexEntry> runSuites = exploreSuitesDirectory(Paths.get(outputDir));

		html=html.replaceAll("FILAS_DE_LA_TABLA",""+entriesToIndexHtmlTable( new TreeMap<>(runSuites) ) );
		
		int totalExitos=0;
		int totalFallas=0;
		// Totals are summed from the same map that produced the rows, so the footer matches the
		// rows.
		Iterator<Map.Entry<String,IndexEntry>> it = runSuites.entrySet().iterator();
	    while (it.hasNext()) {
	        Map.Entry<String,IndexEntry> pair = it.next();
	        IndexEntry ie=pair.getValue();
	        totalExitos+=ie.success;
	        totalFallas+=ie.fails;
		}
		
		html=html.replaceAll("TOTAL_EXITOS", ""+totalExitos);
		html=html.replaceAll("TOTAL_FALLAS", ""+totalFallas);
		DateFormat df = new SimpleDateFormat("dd/MM - HH:mm");
		String sdt = df.format(new Date(System.currentTimeMillis()));
		html=html.replaceAll("TIMESTAMP",sdt);
		PrintWriter out = null;
		try {
			out = new PrintWriter(Paths.get(outputFile).toString());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		if(html==null) {
			System.err.println("ERROR:Imprimiendo el reporte de test: El html file index.html esta en nulo! (file:"+outputFile+")");
		} else {
			out.println(html);
		}
		out.close();
	}
	
	private void createZipReport() {
		try {
			// The zip goes into the checkout directory, is named after the suite, and replaces any
			// existing file of that name.
			String outfile=Paths.get(TeamCityCheckOutDirectory,suiteName+".zip").toString();
			try (FileOutputStream fileOut = new FileOutputStream(outfile);
					ZipOutputStream zipOut = new ZipOutputStream(fileOut)) {
			    File folder = new File(Paths.get(outputDir).toString());
			    for (final File f : folder.listFiles()) {
			    	// Takes the result files and this suite's page, matching the page name without
			    	// regard to case.
			    	if (f.getName().startsWith(suiteName+"_") || f.getName().equalsIgnoreCase(suiteName+".html") ) {
			    		addToZipFile( Paths.get(outputDir).toString() , Paths.get(f.getName()).toString() , zipOut );
			    	}
			    }
			    File resources = new File(Paths.get(outputDir+"/htmlResources/").toString());
			    for (final File f : resources.listFiles()) {
		    		// Resources keep their 'htmlResources/' prefix inside the zip, so the archive
		    		// has the same layout as the output directory.
		    		addToZipFile( Paths.get(outputDir).toString() , Paths.get("htmlResources/",f.getName()).toString() , zipOut );
			    }
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The entry name is fileName exactly as given, relative to path, so the caller decides the
	 * folder layout inside the archive.
	 */
	private void addToZipFile(String path, String fileName, ZipOutputStream zos) throws IOException {
		File file = new File(Paths.get(path, fileName).toString());
		try (FileInputStream fis = new FileInputStream(file)) {
			ZipEntry zipEntry = new ZipEntry(fileName);
			zos.putNextEntry(zipEntry);

			byte[] bytes = new byte[1024];
			int length;
			// read returns -1 at end of file; data is copied in chunks of up to 1024 bytes.
			while ((length = fis.read(bytes)) >= 0) {
				zos.write(bytes, 0, length);
			}

			zos.closeEntry();
		}
	}
	
	private void copyResources(String destDir) {
		String htmlResources = "/htmlResources";
		Path to = Paths.get(destDir+"/htmlResources");
		System.out.println("DestDir:"+to.toString());
		
		File dest = new File(to.toString());
		if ( !dest.exists() ) dest.mkdir();

		try {
			// getResourceFiles ignores its argument and returns a fixed list, so a new image must
			// be added to that list before it gets copied.
			List<String> filesToCopy=getResourceFiles(htmlResources);
			for (String resource : filesToCopy) {
				InputStream in = getClass().getResourceAsStream("/htmlResources/"+resource);
				to = Paths.get(destDir+"/htmlResources"+"/"+resource);
				File destResource = new File(to.toString());
				// Overwrites any earlier copy; since every page write calls this, the folder is
				// refreshed each time.
				FileUtils.copyInputStreamToFile(in, destResource);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private List<String> getResourceFiles(String path) throws IOException {
	    List<String> filenames = new ArrayList<>();

	    filenames.add("image001.jpg");
	    filenames.add("Trabajando.jpg");

	    return filenames;
	}
	
	/**
	 * Tries the thread's context class loader first and falls back to this class's own lookup when
	 * that finds nothing.
	 */
	private InputStream getResourceAsStream(String resource) {
	    final InputStream in
	            = getContextClassLoader().getResourceAsStream(resource);

	    return in == null ? getClass().getResourceAsStream(resource) : in;
	}

	private ClassLoader getContextClassLoader() {
	    return Thread.currentThread().getContextClassLoader();
	}
	
	/**
	 * Groups this suite's files by test case; the glob matches only names of the form
	 * '<suite>_<name>.<ext>'.
	 */
	private HashMap<String,Entry> exploreDirectory(Path resultDir) {
		HashMap<String,Entry> testCases = new HashMap<>();
		
		try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(resultDir, suiteName+"_*.*")) {
			for (Path file : dirStream) {
				String fileName=file.getFileName().toString();
				// The extension starts at the first dot, so 'Login_a.b.png' gives '.b.png', lands
				// in the default case, and belongs to test case 'a'.
				String fileExtensionName=fileName.substring(fileName.indexOf("."));
				String testCase=fileName.substring(0, fileName.indexOf("."));
				// Only the suite name and its underscore are stripped, so "Login_step_2.dif" gives
				// test case "step_2".
				testCase=testCase.substring( suiteName.length()+1 );
				
				Entry tc=testCases.get(testCase);
				// Several files for one test case merge into a single Entry, keyed by the text
				// before the first dot.
				if(tc==null) tc=new Entry();
				tc.testName=testCase;
				
				switch (fileExtensionName)  {
				case ".suc":
					successCases++;
					tc.logFileName=fileName;
					tc.success=true;
					break;
				case ".dif":
					failCases++;
					tc.logFileName=fileName;
					tc.success=false;
					break;
				case ".png":
					tc.imageFileName=fileName;
					break;
				case ".xml":
					tc.sourceFileName=fileName;
					break;
				default:
					tc.surpriseFileName=fileName;
					break;
				}
				testCases.put(testCase, tc);
			}
		} catch (IOException | DirectoryIteratorException x) {
		    System.err.println(x);
		}
		return testCases;
	}
	
	/**
	 * Tallies every suite in the directory. The suite name is the text before the case number,
	 * for example "Login_old_003_case1.dif" counts as a failure for "Login_old".
	 */
	private HashMap<String,IndexEntry> exploreSuitesDirectory(Path resultDir) {
		HashMap<String,IndexEntry> suites = new HashMap<>();
		// Every file whose name has an underscore and a dot is visited, including screenshots and
		// sources, but only .suc and .dif files change the counts.
		try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(resultDir, "*_*.*")) {
			for (Path file : dirStream) {
				String fileName=file.getFileName().toString();
				String fileExtensionName=fileName.substring(fileName.indexOf("."));
				String actualSuiteName=fileName.replaceFirst("_\\d+_.*", "");
				
				IndexEntry indexEntry=suites.get(actualSuiteName);
				if(indexEntry==null) indexEntry=new IndexEntry();
				indexEntry.suiteName=actualSuiteName;
				
				switch (fileExtensionName)  {
				case ".suc":
					indexEntry.success++;
					break;
				case ".dif":
					indexEntry.fails++;
					break;
				case ".png":
					break;
				case ".xml":
					break;
				default:
					break;
				}
				suites.put(actualSuiteName, indexEntry);
			}
		} catch (IOException | DirectoryIteratorException x) {
		    System.err.println(x);
		}

		// This second pass links each suite's page; a suite that has a page but no result files,
		// such as one still running, still gets a row with zero counts.
		try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(resultDir, "*.html")) {
			for (Path file : dirStream) {
				String fileName=file.getFileName().toString();
				if ( fileName.compareTo("index.html")==0 ) continue;
				// The text before the first dot must equal the key from the first pass for the
				// counts and the link to share one entry.
				String actualSuiteName=fileName.substring(0, fileName.indexOf(".") );
				
				IndexEntry indexEntry=suites.get(actualSuiteName);
				if (indexEntry==null) indexEntry=new IndexEntry();
				indexEntry.suiteName=actualSuiteName;
				indexEntry.suiteFileName=fileName;
				suites.put(actualSuiteName, indexEntry);
			}
		} catch (IOException | DirectoryIteratorException x) {
		    System.err.println(x);
		}
		return suites;
	}

	/**
	 * Loads suiteRow.xml once and fills one copy per suite in name order; a null name or page
	 * becomes empty text.
	 */
	private String entriesToIndexHtmlTable(TreeMap<String, IndexEntry> indexEntryTMap) {
		StringBuilder htmlRows = new StringBuilder();
		String rowHtmlTemplate=null;
		
		InputStream in = getClass().getResourceAsStream("/suiteRow.xml");
		try {
			rowHtmlTemplate = IOUtils.toString(in);
        } catch (IOException iox) {
        	iox.printStackTrace();
        	rowHtmlTemplate = "<td>No se puede Leer el template de Filas de suiteRow.xml </td>";
				iox.printStackTrace();
        } finally {
            try {
				in.close();
			} catch (IOException e) {
				rowHtmlTemplate = "<td>No se puede cerrar el template de Filas de suiteRow.xml</td>";
				e.printStackTrace();
			}
        }

		for (String suiteTCase : indexEntryTMap.keySet()) {
				
				String row=rowHtmlTemplate;
				
				row=row.replaceAll("SuiteCaseName", indexEntryTMap.get(suiteTCase).suiteName==null?"":indexEntryTMap.get(suiteTCase).suiteName);
				row=row.replaceAll("SuiteFileName", indexEntryTMap.get(suiteTCase).suiteFileName==null?"":indexEntryTMap.get(suiteTCase).suiteFileName);
				row=row.replaceAll("SuccessCases", ""+indexEntryTMap.get(suiteTCase).success);
				row=row.replaceAll("FailCases", ""+indexEntryTMap.get(suiteTCase).fails);
				
				htmlRows.append(row);
		}
		
		return htmlRows.toString();
	}
	
	/**
	 * Loads testRow.xml once and fills one copy per test case in name order; any missing file name
	 * becomes empty text.
	 */
	private String entriesToHtmlTable(TreeMap<String, Entry> treeTCMap) {
		StringBuilder htmlRows = new StringBuilder();
		String rowHtmlTemplate=null;
		
		InputStream in = getClass().getResourceAsStream("/testRow.xml");
		try {
			rowHtmlTemplate = IOUtils.toString(in);
        } catch (IOException iox) {
        	iox.printStackTrace();
        	rowHtmlTemplate = "<td>No se puede Leer el template de Filas de testRow.xml </td>";
				iox.printStackTrace();
        } finally {
            try {
				in.close();
			} catch (IOException e) {
				rowHtmlTemplate = "<td>No se puede cerrar el template de Filas de testRow.xml</td>";
				e.printStackTrace();
			}
        }

		
		for (String tc : treeTCMap.keySet()) {
				String row=rowHtmlTemplate;
				
				row=row.replaceAll("TestCaseName", treeTCMap.get(tc).testName==null?"":treeTCMap.get(tc).testName);
				row=row.replaceAll("Suc_Fail", treeTCMap.get(tc).success?"Exitoso":"Fallido");
				row=row.replaceAll("logFileName", treeTCMap.get(tc).logFileName!=null?treeTCMap.get(tc).logFileName:"");
				row=row.replaceAll("imageFileName", treeTCMap.get(tc).imageFileName!=null?treeTCMap.get(tc).imageFileName:"");
				row=row.replaceAll("sourceFileName", treeTCMap.get(tc).sourceFileName!=null?treeTCMap.get(tc).sourceFileName:"");
				row=row.replaceAll("surpriseFileName", treeTCMap.get(tc).surpriseFileName!=null?treeTCMap.get(tc).surpriseFileName:"");
				
				htmlRows.append(row);
		}
		
		return htmlRows.toString();
	}
	
	/**
	 * Reads the whole file into memory and decodes it with the platform's default charset.
	 */
	static String readFile(String path) throws IOException {
		byte[] encoded = Files.readAllBytes(Paths.get(path));
		return new String(encoded, Charset.defaultCharset());
	}
}
