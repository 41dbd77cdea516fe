package com.garrerel.gobqa.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.poi.util.IOUtils;

/**
 * Reads license.lic line by line. Each line is one Base64 block encrypted with the private key
 * that matches the bundled public key.
 */
public class  CheckLicense
{
	private Cipher cipher; 
	TestTrack track;
	PublicKey publicKey;
	String client ="";
	/**
	 * Constructor of CheckLicense class; loads the RSA public key from the
	 * "/pkgobqa" resource.
	 */
	public CheckLicense(TestTrack argtrack)
	{
		try
		{
			cipher = Cipher.getInstance("RSA");
		}
		catch (NoSuchAlgorithmException  | NoSuchPaddingException e1 )
		{
			
		}
		
		track = argtrack;	
		
   	    InputStream in;
		try
		{
			in = this.getClass().getResourceAsStream("/pkgobqa");
			publicKey = getPublic(in);

		}
		catch (Exception e)
		{

		}
		
	}

	private void fail( String msg)
	{
		track.fail("Error "+msg);
	}

	/**
	 * Method returns decrypted text from given Base64 encoded string
	 *
	 * @param msg Base64 encoded encrypted text
	 * @param key public key used to decrypt
	 * @return decrypted String text
	 * @throws InvalidKeyException
	 * @throws UnsupportedEncodingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public String decryptText(String msg, PublicKey key) throws InvalidKeyException, UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException
	{
		// Decrypts with the public key, so only text made with the matching private key decodes.
		// The cipher is reinitialized on every call.
		cipher.init(Cipher.DECRYPT_MODE, key);
		return new String(cipher.doFinal(Base64.decodeBase64(msg)), "UTF-8");
	}
	/**
	 * Reads an X.509 encoded public key from the given stream
	 *
	 * @param in stream with the public key bytes
	 * @return PublicKey Object
	 * @throws Exception
	 */
	private PublicKey getPublic(InputStream in) throws Exception
	{
		byte[] keyBytes = IOUtils.toByteArray(in);
		X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
		KeyFactory kf = KeyFactory.getInstance("RSA");
		return kf.generatePublic(spec);
	}

	/**
	 * The file is looked up relative to the working directory. A missing file returns an empty
	 * list without failing the test.
	 */
	public List<String> readLicence()
	{
		ArrayList<String> retval = new ArrayList<String>();
		String licenseFilename = Paths.get("license.lic").toString();
	    if( !new File( licenseFilename ).exists())
	    	return retval;
	    
		try (Stream<String> stream = Files.lines(Paths.get(licenseFilename), StandardCharsets.UTF_8))
		{
	         stream.forEach((s) ->
			 {
	   			// A line that fails to decrypt fails the test and is left out. The remaining lines
	   			// are still read, in file order.
	   			try
				{
					retval.add( this.decryptText(s, publicKey ));
				}
	   			catch (InvalidKeyException e)
				{
	   				fail( "Error Al leer la licencia");
				}
	   			catch (UnsupportedEncodingException e)
				{
	   				fail( "Error al leer la licencia");
				}
	   			catch (IllegalBlockSizeException e)
				{
	   				fail( "Error al leer la licencia");
				}
	   			catch (BadPaddingException e)
				{
	   				fail( "Error al leer la licencia");
				}
	        
	    	});

	   }
	   catch (IOException e)
	   {
		   // An I/O error fails the test and returns the lines decoded so far.
		   fail( "Error al leer la licencia");		   
	   }
		
		return retval;
	}
	
	
}
