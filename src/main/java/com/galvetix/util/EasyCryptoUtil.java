package com.galvetix.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Class EasyCryptoUtil.
 */
public class EasyCryptoUtil
{
	/** The b init. */
	private static boolean bInit=false;
	
	/** The rb. */
	private static byte[] rb={ (byte)      0x01,(byte)      0x02,(byte)      0x03,(byte)      0x04	};

	/** The cipher static dec. */
	private static Cipher cipherStaticDec;
	
	/** The cipher static enc. */
	private static Cipher cipherStaticEnc;

	/**
	 * Inits the static.
	 *
	 * @throws Exception the exception
	 */
	public static synchronized void initStatic() throws Exception
	{
		if(bInit)
		{
			return;
		}
		bInit=true;

		SecretKeySpec k= new SecretKeySpec(rb, "Blowfish");
		Cipher c=Cipher.getInstance("Blowfish");
		c.init(Cipher.DECRYPT_MODE, k);
		cipherStaticDec=c;

		k= new SecretKeySpec(rb, "Blowfish");
		c=Cipher.getInstance("Blowfish");
		c.init(Cipher.ENCRYPT_MODE, k);
		cipherStaticEnc=c;
	}
	
	/**
	 * To string.
	 *
	 * @param b the b
	 * @return the string
	 */
	private static String toString(byte[] b)
	{
		final StringBuffer buff=new StringBuffer(b.length*2);

		for(int i=0;i<b.length;i++)
		{
			String s=Integer.toHexString(b[i]&0xFF);
			if(s.length()==1)
			{
				s="0"+s;
			}
			buff.append(s);
		}

		return buff.toString();
	}

	/**
	 * To bytes.
	 *
	 * @param src the src
	 * @return the byte[]
	 */
	private static byte[] toBytes(String src)
	{
		final int len=src.length();

		final byte[] b=new byte[len/2];

		for(int i=0;i<len-1;i+=2)
		{
			b[i/2]=(byte)Integer.parseInt(src.substring(i,i+2),16);
		}

		return b;
	}

	/**
	 * Enc.
	 *
	 * @param src the src
	 * @return the string
	 * @throws IllegalStateException the illegal state exception
	 */
	public static synchronized String enc(String src) throws IllegalStateException
	{
		try
		{
			initStatic();
			return EasyCryptoUtil.toString(cipherStaticEnc.doFinal(src.getBytes("UTF8")));
		}
		catch(Exception e)
		{
			Dump.out.error("",e);
			throw new IllegalStateException("enc");
		}
	}

	/**
	 * Dec.
	 *
	 * @param hex the hex
	 * @return the string
	 * @throws IllegalStateException the illegal state exception
	 */
	public static synchronized String dec(String hex) throws IllegalStateException
	{
		try
		{
			initStatic();
			return new String(cipherStaticDec.doFinal(EasyCryptoUtil.toBytes(hex)),"UTF8");
		}
		catch(Exception e)
		{
			Dump.out.error("",e);
			throw new IllegalStateException("dec");
		}
	}

	/**
	 * The Main method.
	 *
	 * @param args the command-line arguments
	 * @throws Exception the exception
	 */
	public static void main(String[] args) throws Exception
	{
	    System.out.println(dec("56ff0ed449e8b7f9"));
	}
}
