/*
 * Static helpers that open spreadsheet suite files with Apache POI and return either a workbook or
 * one of its sheets. load and loadSuite read only the binary XLS format. readPrmg picks the format
 * from the file extension, looks a sheet up by name, and throws an IOException when that sheet is
 * absent.
 */
package com.garrerel.gobqa.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Paths;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class SuiteUtils {
	private SuiteUtils() {
		
	}
	
	public static Sheet load( File suiteFile ) throws IOException {
		// The workbook is read fully in its constructor, so the returned sheet stays usable after
		// the stream closes.
		try (FileInputStream inputStream = new FileInputStream( suiteFile )){
			Workbook workbook= new HSSFWorkbook( inputStream );
			return workbook.getSheetAt(0);
		}
	}

	public static Workbook loadSuite( File suiteFile ) throws IOException {
		try (FileInputStream inputStream = new FileInputStream( suiteFile )){
			return new HSSFWorkbook( inputStream ); 
		}
	}
	
	public static Sheet readPrmg(String filePath, String fileName, String prgmPage) throws IOException {
		File file = new File(Paths.get(filePath + "/" + fileName).toString());
		FileInputStream inputStream = new FileInputStream(file);
		
		Workbook workbook = null;
		// The extension starts at the first dot: '.qax' opens as XLSX, while '.bqa' or '.xls' open
		// as binary XLS.
		String fileExtensionName=fileName.substring(fileName.indexOf("."));

		if ( fileExtensionName.equals(".qax")) {						//xlsx
			workbook = new XSSFWorkbook(inputStream);
		} else {
			if ( fileExtensionName.equals(".bqa") || fileExtensionName.equals(".xls") ) {		//xls
				workbook = new HSSFWorkbook(inputStream);
			}			
		}
		inputStream.close();

		Sheet prmgPage = workbook.getSheet(prgmPage);	
		// A missing sheet is printed and raised as an IOException, so callers get it through the
		// same checked exception as file errors.
		if ( prmgPage == null ) {
			String errMsg = "Error en la configuracion del Programa -.bqa '"+fileName+"'. La pagina:'"+prgmPage+"' No existe.";
			System.err.println(errMsg);
			throw new IOException(errMsg);
		}
		return prmgPage;
	}


}
