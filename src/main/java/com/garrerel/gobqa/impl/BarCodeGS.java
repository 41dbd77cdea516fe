package com.garrerel.gobqa.impl;

public class BarCodeGS
{
	
	// Generacion del codigo de barras
	/* En este test generamos de manera aleatoria un numero (en base a la hora del
	   sistema para que no se repita) y calculamos el digito verificador. El número
	   completo se toma como el code128 de un código GS1 */

	
	String RandomGS128()
	{
	    long EAN128 = 10000000000L;  // con esto elegimos que no generara un numero de menos de 12 digitos
	    long iniRan = 990000000000L; // con esto sumamos para que el numero tenga los digitos 99
	    
	    long ean = 0;
	    
	    String strean = "0000000000000";

	    // The remainder keeps at most 10 clock digits, so adding 990000000000 gives 12 digits
	    // starting with 99.
	    ean = (System.currentTimeMillis() % EAN128 + iniRan);
	    strean = String.valueOf( ean);
	    strean += String.valueOf( VerifDigit( strean));

	    return strean;
	}
	
	
	
	
		
			
  
    // Calculo de digito de verificador"
    
   int VerifDigit(String code )
    {
    	int len=0, i, d=0, mul=1;
    	
    	len = code.length();
    	
    	// Any length but 12 yields 0.
    	if( len !=12)
    		return 0;
    	
    	 for( i=0; i< len; i++)
    	 {
    			d +=  (code.charAt(i)-'0') * mul; // El caracter en el indice 0 se multiplica por 1, luego se alterna con 3.
    			if( mul==1)
    				mul=3;
    			else mul=1;
    	 }
    		  
    	 System.out.println( "checksum 1 :"+ (d%10) );
    	 
    	 d = d % 10;
    	
    	 // Example: "990000000000" sums 9*1 + 9*3 = 36, remainder 6, so the digit is 4.
    	 d = 10 - d;
    	 if( d == 10)
    		 d = 0;
    	
    	return d;	  
    }
   
   
	

}
