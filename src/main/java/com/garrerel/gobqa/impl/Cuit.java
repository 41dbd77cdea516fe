package com.garrerel.gobqa.impl;

/**
 * Clase que permite realizar operaciones con cuit, calculando su digito verificador
 * 
 *
 */
public final class Cuit
{
    /**
     * Recibe una cadena de caracteres y los separadores.
     * El cuit valido es un string con 11 digitos, verificando el digito en la posicion 11
     * @param cuilCuit
     * 
     * 
     * @return true en caso de que el digito verificador sea correcto, false en caso contrario
     */
	public static final boolean validar(String cuilCuit)
	{
		cuilCuit = cuilCuit.trim().replaceAll("-", "");
		int n, r = 0, i = 0, s = 5;
		// Weights 5,4,3,2,7,6,5,4,3,2 apply to the first 10 digits. Example: 20-12345678 sums 148,
		// and 148 % 11 = 5, so the digit is 6.
		while (i < 10)
		{
			n = Integer.parseInt(Character.toString(cuilCuit.charAt(i)));
			r += n * s;
			i++;
			s = (s == 2)? 7: s - 1;
		}
		// The outer % 11 turns 11 into 0, and 10 is written as 0, as digVerif does.
		r = (11 - r % 11) % 11;
		if (r == 10) r = 0;
		return (r == Integer.parseInt(cuilCuit.substring(10)));
	}

	
	/**
	 *  
	 * @param cuilCuit
	 * 
	 *  
	 * @return el valor del digito verificador calculado para el cuil/cuit pasado como argumento
	 */
	public static final String digVerif(String cuilCuit)
	{
		cuilCuit = cuilCuit.trim().replaceAll("-", "");
		int n, r = 0, i = 0, s = 5;
		while (i < 10)
		{
			n = Integer.parseInt(Character.toString(cuilCuit.charAt(i)));
			r += n * s;
			i++;
			s = (s == 2)? 7: s - 1;
		}
		r = (11 - r % 11) % 11;
		// A result of 10 is returned as "0".
		return (r == 10)? "0": r+"";
	}
}
