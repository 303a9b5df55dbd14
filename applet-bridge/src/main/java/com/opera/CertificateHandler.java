package com.opera;

import java.security.CodeSource;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * Class for converting Java certificates to Opera format and to notify the C++ side about a certificate chain.
 * 
 */
class CertificateHandler {
	
	private static class SyncObject
	{
		boolean accept;
	};

	/**
	 *	Check and send a certificate chain to the C++ side in Opera format
	 */
	protected static boolean checkCertificates(CodeSource cs, int id) {
		try 
		{
			Certificate[] certs = cs.getCertificates();
			
			// code without signers has no chain to send
			if (certs == null || certs.length == 0)
				return false;

			// Splits the array into consecutive runs in which each certificate is issued by the
			// next; each run is treated as one chain.
			for (int c0 = 0, c1 = 0; c1 < certs.length; c0 = c1)
			{
				// Extend the chain while each certificate is issued by the next one
				int i = c0;
				while (i + 1 < certs.length
						&& certs[i] instanceof X509Certificate
						&& certs[i + 1] instanceof X509Certificate
						&& isIssuerOf((X509Certificate) certs[i], (X509Certificate) certs[i + 1]))
				{
					i++;
				}
				c1 = i + 1;
				
				byte[][] toSend = makeChain(certs, c0, c1);
				
				// there may be several certificate chains. handle the first we can use
				if (toSend != null)
				{
					SyncObject sync = new SyncObject();

					// The lock is taken before the native call, so a notify from the native side
					// cannot arrive before wait begins.
					synchronized(sync)
					{
						acceptCertificateChain(toSend, sync, id);					

						try 
						{
							sync.wait();
						}
						catch (InterruptedException ex)
						{
						}
					}
					
					// Only the first chain is sent; the caller gets the answer from the native
					// side.
					return sync.accept;
				}
			}
		} catch (CertificateEncodingException e) {
		}
		return false;
	}
	
	
	private static boolean isIssuerOf(X509Certificate certificate, X509Certificate possibleIssuer)
	{
		// Only compares distinguished names; signatures are not checked.
		if (certificate.getIssuerDN().equals(possibleIssuer.getSubjectDN()))
			return true;
		return false;
	}
	

	private static byte[][] makeChain(Certificate[] certs, int c0, int c1) throws CertificateEncodingException
	{
		if (c0 == c1)
			return null;
		
		byte[][] toSend = new byte[c1 - c0][];

		for (int i = c0; i < c1; i++)
			toSend[i - c0] = certs[i].getEncoded();
		
		return toSend;
	}
	
	private native static void acceptCertificateChain(byte[][] toSend, SyncObject sync, int id);
}
