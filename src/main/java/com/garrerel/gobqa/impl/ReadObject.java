package com.garrerel.gobqa.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Lectura del archivo de propiedades donde estan mapeados los nombres con
 * los objetos html. Maneja un arehivo extra de properties para cada usuarios.<br>
 */
public class ReadObject {
	
	//Se usa un p (no static) para poder darle un Values al metodo (no utilizar el mismo objeto
	Properties p = new Properties();
	
	/**
	 * Abrir el properties que contiene la definicion de Objectos (del WebApp) que estan en nuestro proyecto
	 * @param additionalProperties nombre y path del archidvo xxx.properties (que contiene objetos extra del Webapp que estamos queriendo testear)<br>
	 * Se intenta abrir este archivo obligatoriamente, en caso de no encontrarlo, simplemente se indica por System.err pero no se detiene la ejecucion
	 * @return properties : Propieties leidos en el file correspondiente
	 * @throws IOException
	 */
    public Properties getObjectRepository(String additionalProperties) throws IOException {

        // This path is relative to the working directory. A missing base file throws instead of
        // being skipped.
        try (InputStream stream = new FileInputStream(
                new File(Paths.get("src/test/resources/objects.properties").toString()))) {
            p.load(stream);
        }
        
        return importAdditionalProp(p,additionalProperties);
    }
    
    
    /**
     * Lee el file properties indicado y lo carga en p
     * @param p Lo que tiene actualmente
     * @param additionalProperties file properties donde se indica a que Webapp y entorno estamos apuntando
     * @return p + variables extras del additionalProperties
	 * If exists a link to other prop file, file is opened and variables loaded
     */
    public Properties importAdditionalProp(Properties p, String additionalProperties) {

    	  // Keys loaded later overwrite earlier ones, so additional files override
    	  // objects.properties.
    	  try {
  	        String letsOpen=Paths.get("src/test/resources/" + additionalProperties).toString();
  	        try (InputStream stream = new FileInputStream(new File(letsOpen))) {
  	            p.load(stream);
  	        }
  		} catch (IOException e1) {
  			System.err.println("ATENCION: No se ha encontrado " + 
       	    		additionalProperties + ". No es error grave, se usan solo los contenidos del file 'objects.properties'");
  		}
    	
       // A comma-separated list of file names. E.g. "a.properties" resolves to
       // src/test/resources/baires_qa/testcases/a.properties.
       String importStament =  p.getProperty("ImportProperties");
       
       if ( importStament!=null ) {
       //If exists a link to other prop file, file is opened and variables loaded
    	   String[] imports = importStament.split(",");
    	   for(int i=0; i<imports.length; i++) {
    		   String fileName = imports[i].trim();
    		   // Removing the key first means each recursive call sees only the ImportProperties
    		   // of the file it just loaded. Later imports override earlier ones.
    		   p.remove("ImportProperties");
    		   p= importAdditionalProp(p, "baires_qa/testcases/" + fileName);
    	   }

       }
   		
        return p;
    }
    

}
