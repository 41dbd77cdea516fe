/*
 * Wraps a JDBC connection, configured from a properties file, so test steps can run SELECT queries
 * and read their rows. The constructor loads jdbcConnection, jdbcUser and jdbcPass, opens the
 * connection and may run the file's 'query'. setCurrentQuery replaces the open statement, runs the
 * query on a scrollable read-only result set and rebuilds headers from the column labels. next,
 * first, getValue and assignRowToVariables then read the current row of that result set. Most
 * errors are reported through the TestTrack's fail instead of being thrown.
 */
package com.garrerel.gobqa.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class DataConnection
{	
	private static boolean alreadyRegistered = false;

	private Connection connection;  
	private TestTrack track; 
	private Statement currentStmt = null; 
	private ResultSetMetaData rsmd = null; 
	private ResultSet resultSet = null; 
	private String connectionName;
	private String query = null;
	/**
	 * Holds the column labels of the current query in column order. Index i holds the label of
	 * JDBC column i+1.
	 */
	private VRow headers;

	public VRow getHeaders() { return headers; }
	public String getConnectionName() { return connectionName; }
	/** The connection lives for the whole run: each step hands it the track of the running case. */
	void setTrack(TestTrack trackArg) { track = trackArg; }

	/**
	 * Crea la conexion leyendo las propiedades jdbc del archivo indicado, ubicado en src/test/resources.
	 * Si el archivo define la propiedad 'query', la ejecuta.
	 * @param cname
	 * @param filename
	 * @param trackArg
	 */
	DataConnection(String cname, String filename, TestTrack trackArg)
	{
		track = trackArg;

		// Only the first problem is reported, because the checks are chained with else. In that
		// case connection and connectionName stay unset.
		if( cname == null ||  cname.isEmpty() ||  cname.trim().isEmpty() ) 
			trackArg.fail("DBConnection: Nombre no puede ser nulo");
		else
			if( filename == null ||  filename.isEmpty() ||  filename.trim().isEmpty()  ) 
				trackArg.fail("DBConnection: Nombre de archivo con definicion de la conexion no puede ser nulo");
			else    		
			{    					
				connectionName =  cname.trim();

				Properties p = new Properties();
				
				// The path is relative to the working directory. For example, 'db.properties'
				// becomes src/test/resources/db.properties.
				String queryFile =  "src/test/resources/"+filename.trim();
				queryFile = Paths.get(queryFile).toString();
				
				InputStream stream;
				try
				{ 
					stream = new FileInputStream( new File( queryFile ));				
					p.load( stream );
					stream.close(); 
				}
				catch (IOException e)
				{
					track.fail("Error al abrir el archivo de la conexion '"+connectionName+"'\n Archivo buscado:"+queryFile+"\n Exception:"+e.getMessage());
					// Each failure from here on returns early and leaves connection null.
					return ;
				}

				String strconn;
				if( (strconn = p.getProperty( "jdbcConnection" ))== null )
				{
					track.fail( "Definir 'jdbcConnection' en el archivo "+queryFile+" con la clase de la conexion a usar. Ejemplo: 'jdbcConnection=jdbc:oracle:thin:@localhost:1521:xe'" );
					return ;
				}	

				String user;
				if( (user = p.getProperty( "jdbcUser" ))== null )
				{
					track.fail( "Definir 'jdbcUser' en el archivo "+queryFile+" con el usuario de la conexion a usar. Ejemplo: 'jdbcUser=scott'" );
					return ;
				}	

				String pass;
				if( (pass = p.getProperty( "jdbcPass" ))== null )
				{
					track.fail( "Definir 'jdbcPass' en el archivo "+queryFile+" con la password de la conexion a usar. Ejemplo: 'jdbcPass=tiger'" );
					return ;
				}	

				try
				{
					connection = DriverManager.getConnection( strconn, user, pass );
				}
				catch (SQLException e)
				{
					track.fail("Atencion:no se puede establecer conección a la base de datos indicada en la property jdbcConnection:'"+strconn+"'. \nindicada en la DBConnect:'"+connectionName+"'. El mensaje de error es:\n"+e.getMessage());
					return ;
				}

				String aux= p.getProperty("query");
				// A missing or blank 'query' property is ignored. A rejected or failing query is
				// reported through fail instead of being thrown out of the constructor.
				if( aux != null && !aux.trim().isEmpty())
					try
					{
						setCurrentQuery( aux ) ;
					}
					catch (SQLException e)
					{
						track.fail(e.getMessage());
						return;
					}  
			}    	    
	}

	public String getQuery()
	{
		return query;
	}

	public void close()
	{
		if( connection != null)
		{
			try
			{
				connection.close();
				connection=null;
			}
			catch (SQLException e)
			{
				track.fail( "Error al cerrar la conexion a la base de datos.\n"+e.getMessage()+"\nEstado del SQL:"+e.getSQLState());
			}
		}

	}

	public void setCurrentQuery(String qSql) throws SQLException
	{
		String errMsg;
        if ((errMsg = validSQL(qSql)) != null)
            throw new SQLException("ERROR: El sql Statment no es valido. Sql recibido:'"+qSql+"' \n"+errMsg);
		
		// The old statement is closed before the failed-test check. Under JDBC this also closes
		// its result set, so nothing stays open after a failure. query and headers keep their
		// former values.
		if (currentStmt != null) currentStmt.close();
		currentStmt = null; 

		if( track.failedTest()) 
			return ; 

		query = qSql;
		// Statement desplazable y de solo lectura, para poder volver al primer registro
		currentStmt = connection.createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE , ResultSet.CONCUR_READ_ONLY );

		resultSet = currentStmt.executeQuery( qSql );

		if( resultSet == null )
			throw new SQLException("DataConnection:Error al ejecutar el query, da un Resultado Nulo.");


		rsmd = resultSet.getMetaData(); 

		int columnCount = rsmd.getColumnCount();

		headers = new VRow();

		// JDBC columns start at 1, while headers starts at 0, hence i-1.
		for(int i = 1 ; i <= columnCount; i++ )
		{
			String name = rsmd.getColumnLabel(i);
			headers.cols.add(i-1, name);
		}
	}

	/**
	 * timeout and sleepTime are in seconds. The query runs again on each try, and only the first row
	 * of its result set is checked. Example: timeout 10 with sleepTime 3 checks at 0, 3, 6 and 9 seconds
	 * and gives up after 12.
	 */
	public void waitUntil( String qSql, long timeout , long sleepTime ) throws SQLException
	{
		long totalTime =0;

		boolean found;

		System.err.printf( "WaitUntil(sql,"+timeout+","+sleepTime+")\n" ); 

		if( track.failedTest()) 
			return ; 

		try
		{
			setCurrentQuery( qSql ); 
			found =false;

		}
		catch (SQLException e)
		{
			track.fail("Error en el setQuery...\n"+e.getMessage());
			return ;
		}

		while( !found && totalTime < timeout  )
		{
			try
			{
				// The first pass reuses the result set opened above. Later passes run the query
				// again so that new rows become visible.
				if( totalTime > 0 )
					setCurrentQuery( qSql );
				found = resultSet.first( );
			}
			catch (SQLException e)
			{
				track.fail("Exception en el sql al ejecutar el dbWaitUntil\n"+e.getMessage());
				return ;
			}

			if( found )
				break;

			try
			{
				TimeUnit.SECONDS.sleep( sleepTime );
				// totalTime counts only the time spent sleeping, not the time spent running the
				// query.
				totalTime+=sleepTime; 
			}
			catch (InterruptedException e)
			{
				// An interruption is turned into a SQLException, so callers handle a single
				// exception type.
				throw new SQLException("WaitUntil dio un error durante el Sleep de "+sleepTime+" segundos.\n"+e.getMessage());
			}
		}	

		// A timeout is thrown, unlike the SQL errors above, which are reported through fail. On
		// success the seconds waited are recorded.
		if( !found )
			throw new SQLException("Se alcanzó el tiempo maximo de espera para el query solicitado ("+timeout+" seg.)");
		else
			track.record("","", "", "", "Tiempo hasta el primer registro: "+totalTime+" segundos.");


	}

	public boolean next( )
	{
		try
		{
			// Returns false both at the end of the rows and after an error reported through fail.
			if(resultSet.next( )) return true;

			return false;
		}
		catch (SQLException e)
		{
			track.fail("Error al leer el siguiente registro de la conexion '"+connectionName+"'\n"+e.getMessage());
		}

		return false;

	}

	public boolean first( )
	{
		try
		{
			// An empty result still returns true and is only logged through debug. Only a
			// SQLException makes this return false.
			if( !resultSet.first( ))
				track.debug("                   DBConnect: Se pidio el primer registro, y no hay tel registro. No se hace fallar al test");

			return true;
		}
		catch (SQLException e)
		{
			track.fail("Error al leer el primer registro de la conexión '"+connectionName+"'\n"+e.getMessage());
		}

		return false;

	}

	public void assignRowToVariables( Variables variables)
	{
		for(int i=0; i<headers.cols.size(); i++)
		{
			// Each variable name is the connection name, a dot and the column label. For example,
			// connection 'db' with column 'ID' gives 'db.ID'.
			String varName = connectionName+"."+headers.cols.get(i);
			String value=null;
			try
			{
				value = resultSet.getString( i+1 );
			}
			catch (SQLException e)
			{
				track.fail("Error al asignar la variable '"+varName+"'"+e.getMessage());  
			}

			// After a read error the variable is still assigned, with null.
			variables.assignValue( varName , value );
			track.record("","", "", "@"+varName, "");
		}	
	}

	public String getValue(String colName)
	{

		// A null or empty name returns an empty string, while an unknown name falls through to
		// null.
		if(colName == null ||  "".compareTo(colName) == 0 )
		{
			track.fail("Error al invocar valor de una columna para la conección:"+connectionName);
			return "";
		}

		for(int i=0; i<headers.cols.size(); i++)
		{
			String varName = headers.cols.get(i);

			// The lookup ignores case and returns the first matching column. For example, 'id'
			// finds the label 'ID'.
			if( varName.compareToIgnoreCase(colName) == 0 )
			{
				try
				{
					return resultSet.getString( i+1 );
				}
				catch (SQLException e)
				{
					track.fail("Error al intentar obtener el valor de '"+colName+"'. (Columna:"+(i+1)+") del query.\n"+e.getMessage());  
				}
			}
		}	

		return null;

	}

	  private String validSQL(String stmt) 
	    {
	        // The pattern is matched against the upper-cased statement, and DOTALL lets it span
	        // line breaks. So 'select *\nfrom t' passes, while 'UPDATE t SET a=1' fails.
	        String selectStr = ".*SELECT.*";

	        Pattern pattern;

	            try {
	                pattern = Pattern.compile(selectStr, Pattern.DOTALL);
	            } catch (PatternSyntaxException exception) {
	                 return "La expresión regular '" + selectStr + " es inválida y no se puede compilar.\n" + exception.getMessage()+"\n";
	            }

	        	 // validSQL returns null for an accepted statement and an error message otherwise.
	        	 // setCurrentQuery relies on that contract.
	        	 if (stmt == null || stmt.isEmpty()) 	        	
	 	            return "El query de acceso a los datos esta vacio";

	            stmt = stmt.toUpperCase();
	            Matcher matcher = pattern.matcher(stmt);

	            try {                         

	                if (!matcher.matches()) 
	                	return "No se encuentra la instruccion 'SELECT' en el query";
	               
	            } catch (Exception e) 
	            {
	             	return "No se encuentra la instruccion 'SELECT' en el queryStmt:'"+stmt+"'Pattern:'"+pattern+"'";
	            }

	            return null;
	    }

	
}
