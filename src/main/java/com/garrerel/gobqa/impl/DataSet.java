/*
 * Loads a data set either from a comma-separated text file or from a DataConnection, and serves
 * one current row at a time. For text files the first record becomes the header and every later
 * record becomes a row in memory. A zero-based cursor picks the current row and is saved to a side
 * file, so a later run resumes on the same row. getValue, pointNext, pointStart and
 * assignRowToVariables branch on the set type; the database type hands each call to the
 * connection's own current record. Errors go to the track through fail() and the method returns,
 * instead of throwing.
 */
package com.garrerel.gobqa.impl;

import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Scanner;

import org.apache.commons.io.IOUtils;

public class DataSet {
	private TestTrack track;
	private CSVReader reader;
	private String dataSetFileName;
	private String dataSetNameCanonical;
	private ArrayList<VRow> vRowArrayList;
	private VRow headers;
	/**
	 * Zero-based index into vRowArrayList for the text type; it is read from the cursor file at
	 * construction and written back on each move.
	 */
	private int cursor=0;
	private String cursorFileName;
	private File cursorFile=null;
	private DataConnection dataConnection=null; 
	
	private enum dSetType {
		DBASE,
		TEXT
	}
	
	private dSetType dataSetType;
	
	/**
	 * Class constructor Text files
	 * @param dataSetNameArg A variable named as this substring with the fields values of DataSet will be created
	 * @param fileName String containing the filepath and filename of the datafile
	 * @param localTrack
	 */
	DataSet(String dataSetNameArg, String fileName, TestTrack localTrack) {
		track = localTrack;
		CSVReader reader = null;
		dataSetFileName = dataSetNameArg;
		
		dataSetNameCanonical = dataSetNameArg;
		// The path is user.dir, separator, the ResourceDir system property, separator and
		// fileName; for example "/work", "res" and "d.csv" give "/work/res/d.csv". The ResourceDir
		// property must be set.
		dataSetFileName = System.getProperty("user.dir") +  Paths.get("/").toString() 
				+  Paths.get(System.getProperty("ResourceDir")).toString()
				+ Paths.get("/").toString() + fileName ;
		dataSetType = dSetType.TEXT;
		
		try {
			// Quote characters get no special meaning, so a comma inside quotes still splits the
			// field.
			CSVParser parser = new CSVParserBuilder().withSeparator(',').withIgnoreQuotations(true).build();
			reader = new CSVReaderBuilder(new FileReader(dataSetFileName))
                    .withCSVParser(parser)
                    .build();
		} catch (FileNotFoundException e) {
			track.fail("Error al intentar abrir DataSet:" + dataSetFileName + "\n" + e.getMessage() );
			// The constructor returns with no rows and no cursor file.
			return;
		}
	
		vRowArrayList = new ArrayList<VRow>();
		
		String record[] = null;
		
		try {
			// The first record is taken as the header, so an empty file is reported as a failure.
			if ((record = reader.readNext())==null ) {
					track.fail("Error al leer la primer linea del Archivo de datos:" + dataSetFileName);
					reader.close();
					return;
			}
			else {
				headers = new VRow(); 
							
				for(int i=0; i<record.length ; i++) {
					// Header names keep the same positions as the fields of each data row, which
					// is how getValueTextFile maps a column name to an index.
					headers.cols.add(i,record[i]);
				    
				}
			}
		    record=null;
			
			// Each further record becomes one row, stored as read; its field count is not checked
			// against the header here.
			while( (record = reader.readNext())!=null ){
				VRow vRow = new VRow();
					
				for(int i=0; i<record.length ; i++) {
					vRow.cols.add(i,record[i]);
				    
				}
			    record=null;
				
				vRowArrayList.add(vRow);
			}
			
		} catch (IOException e) {
			track.fail("Error al leer archivo de datos:" + dataSetFileName  + "\nDetalle:\n" + e.getMessage());
			IOUtils.closeQuietly(reader);
			return;
		}
		
		try {
			reader.close();
		} catch (IOException e1) {
			track.fail("Error al cerrar el archivo de datos:" + dataSetFileName  + "\nDetalle:\n" + e1.getMessage());
			return;
		}
		
		// Row 0 is used unless the cursor file holds a stored value.
		cursor=0;
		
		// For example "/work/res/d.csv" is paired with "/work/res/d.csv_cursor".
		cursorFileName = dataSetFileName+"_cursor";
		
		try {
			cursorFile = new File(cursorFileName);
			if (cursorFile.exists()) {
				Scanner cursorReader;
				try {
					cursorReader = new Scanner(cursorFile);
					// The stored value is used as is. A value outside the row range is only
					// reported later, when the row is read.
					if (cursorReader.hasNext()) {
						//En el caso que existe y tiene un valor
						cursor = cursorReader.nextInt();
					}
					else {
						//Sino tiene contenido al abrirlo, no hay problema seguimos con cursor 0
					}
					cursorReader.close();
				} catch (FileNotFoundException e) {
					track.fail("Error al querer leer el file '" + cursorFileName + "'\n\nError Completo:\n" + e.getMessage());
				}
			}
			else {
				//El file cursor de control de este dataSet no existe.
				//Es el primer momento que se abre este file
				cursorFile.createNewFile();
				// On first use the file is created and seeded with "0", so writeCursor finds it
				// existing later.
				FileWriter write;
				write = new FileWriter(cursorFile);
				write.write(Integer.toString(cursor));
				write.close();
			}
		} catch (IOException e1) {
			track.fail("Error al querer acceder el file " + cursorFileName + "\n\nError Completo:\n" + e1.getMessage());
		}
		
	}
	
	/**
	 * Class constructor Database files
	 * @param dataSetNameArg
	 * @param connection
	 * @param trackArg
	 */
	DataSet(String dataSetNameArg, DataConnection connection, TestTrack trackArg) {
		dataSetType= dSetType.DBASE;
		dataConnection=connection;
		track=trackArg;
		dataSetFileName = dataSetNameArg;
		
		dataSetNameCanonical = dataSetNameArg;
		// Headers are taken only when the connection carries a non-empty query; otherwise headers
		// stays null.
		if (connection.getQuery()!=null && !connection.getQuery().isEmpty()) {
			headers = connection.getHeaders(); 
		}
		else {
			track.fail("DBConnection no tiene Query asociado");
		}
	
	}

	/**
	 * The data set lives for the whole run: each step hands it, and its connection, the track of
	 * the running case.
	 */
	void setTrack(TestTrack trackArg) {
		track = trackArg;
		if (dataConnection != null) dataConnection.setTrack(trackArg);
	}

	public String getDataSetName() {
		return dataSetNameCanonical;
	}

	
	/**
	 * Returns the header names in the order they appear in the file.
	 */
	public String[] getColumns() {
		return headers.cols.stream().toArray(String[]::new);
	}
	
	/**
	 * Text sets read the row under the cursor; database sets read the connection's current record.
	 */
	public String getValue(String colName) {
		switch (dataSetType) {
		case TEXT:
			return getValueTextFile(colName, cursor);
		case DBASE:
			return dataConnection.getValue(colName);
		default :
			track.fail("DataSet de tipo " + dataSetType.name() 
			+ " no ha sido implementado para metodo 'getValue()");
			return null;
		}
	}

	/**
	 * Matches column names without regard to case, and the first matching header wins when names
	 * repeat. Each failure returns "" rather than null.
	 */
	private String getValueTextFile(String colName, int index) {
		String retVal="";
		int colIndex=-1;
		
		if ( colName==null || "".compareTo(colName)==0 ) {
			track.fail("Error al invocar valor de una columna para conjunto de datos " + dataSetFileName);
			return "";
		}
		
		// Rejects an index outside the loaded rows, including any set with zero rows.
		if ( index>=vRowArrayList.size() || index<0 ) {
			//Error en la aplicacion
			track.fail("Se ha pedido un nro de fila (index=" + index 
					+ ") inadecuado a la cantidad de filas del archivo de conjunto de datos "
					+ dataSetFileName);
			return "";
		}
		else {
			//Hay datos en el archivo. Procedo a buscarlos
			String nombreColumna;
			for(int i=0; i<headers.cols.size() ; i++) {
				nombreColumna = headers.cols.get(i);
				if ( nombreColumna==null ) {
					track.fail("Error al intentar obtener el nombre de la columna "
							+ i + " Se estaba buscando la columna '" + colName 
							+ "' del conjunto de datos " + dataSetFileName );
					return "";
				}
				else if(colName.compareToIgnoreCase(nombreColumna)==0) {
					colIndex=i;
					break;
				}
			}
		}
		
		if(colIndex==-1) {
			track.fail("El nombre de la columna '" + colName + "' no ha sido encontrado."
					+ " El archivo de conjunto de datos es:" + dataSetFileName);
			return "";
		}

		retVal = vRowArrayList.get(index).cols.get(colIndex);
		
		return retVal;
	}

	/**
	 * Amount of rows in the dataSet
	 * @return 0 when no rows are there (also for dbase). />0 rows amount. -1 if DataSet type not implemented
	 */
	public int size() {
		switch (dataSetType) {
		case TEXT:
			return vRowArrayList.size();
		// Returns 0 after the failure is reported, so callers looping on size() do nothing.
		case DBASE:
			track.fail("DataSet.size() para el tipo " + dataSetType.name() 
			+ " seria muy costoso de implementar."
			+ " Revisar si no hay un error en el framework al pedir este metodo.");
			return 0;
		default:
			track.fail("DataSet de tipo " + dataSetType.name() 
			+ " no ha sido implementado para metodo 'size()");
			return -1;
		}
	}
	
	/**
	 * Moves to the next row and wraps to the start: with 3 rows, cursor 2 becomes 0. An empty text
	 * set keeps its cursor and writes nothing.
	 */
	public void pointNext() {
		switch (dataSetType) {
			case TEXT:
				if (size() == 0) return;
				if ((cursor + 1) >= size()) {
					cursor = 0;
				} else cursor++;
				writeCursor();
				break;
			case DBASE:
				// When next() gives no record, first() rewinds the connection. A failure is
				// reported only when both calls fail.
				if ((!dataConnection.next()) && (!dataConnection.first())) {
					track.fail("No hay mas registros ni se puede tomar el primero de ellos de la conexion " + dataConnection.getConnectionName());
				}
				break;
			default:
				track.fail("metodo pointNext() no implementado para tipo de dataSet:" + dataSetType.name());
		}
		
	}
	
	/**
	 * Resets to the first row. For text sets the saved cursor file is reset as well.
	 */
	public void pointStart() {
		switch (dataSetType) {
			case TEXT:
				cursor=0;
				writeCursor();
				break;
			case DBASE:{
				dataConnection.first();
				break;
			}
			default:
				track.fail("metodo pointStart() no implementado para tipo de dataSet:" + dataSetType.name());
		}
	}

	
	/**
	 * Overwrites the cursor file with the cursor as decimal text. It needs the file made by the
	 * text constructor.
	 */
	private void writeCursor() {
		if (dataSetType!=dSetType.TEXT) {
			track.fail("dataSet: Error de consistencia. Se invoca writeCursor() para un tipo que no es TEXT ");
			return;
		}
		
		if(cursorFile==null) {
			track.fail(this.getClass().getCanonicalName() + 
					".pointNext():Cursor File esta en Nulo cuando deberia haberse abierto al crear la clase");
			return;
		}
		
		FileWriter write;
		try {
			if (cursorFile.exists()) {
				write = new FileWriter(cursorFile);
				write.write(Integer.toString(cursor));
				write.close();
			}
			else {
				track.fail(this.getClass().getCanonicalName() + 
						".pointNext():Error, no se encontro el archivo que"
						+ " se creo al invocar la creacion de la clase");
			}
		} catch (IOException e) {
			track.fail("Error al querer acceder el file " + cursorFileName + "\n\nError Completo:\n" + e.getMessage());
		}
	}


	public void assignRowToVariables(Variables variables) {
		switch (dataSetType) {
		case TEXT:
			// A missing row, or one shorter than the header, is reported as getValueTextFile does
			if (cursor >= size() || vRowArrayList.get(cursor).cols.size() < headers.cols.size()) {
				track.fail("Se ha pedido un nro de fila (index=" + cursor
						+ ") inadecuado a la cantidad de filas o columnas del archivo de conjunto de datos "
						+ dataSetFileName);
				return;
			}
			// Assigns one variable per header column from the current row.
			for(int i=0; i<headers.cols.size() ; i++) {
				// The variable name is the data set name, a dot and the header; for example
				// "clientes" and "dni" give "clientes.dni".
				String varName = getDataSetName() + "." + headers.cols.get(i);
				String value = vRowArrayList.get(cursor).cols.get(i);
				variables.assignValue(varName,value);
				// Logs the variable name with an "@" prefix on the track.
				track.record("", "", "", "@" + varName ,"");
			}
			break;
		case DBASE:
			dataConnection.assignRowToVariables(variables);
			break;
		default:
			track.fail("DataSet, metodo AssignRowToVariables no implementado para tipo " + dataSetType.name());
			break;
		}
		
	}

}
