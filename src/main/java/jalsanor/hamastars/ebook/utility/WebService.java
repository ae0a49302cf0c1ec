/*
 * Calls a SOAP 1.1 web service in .NET style and returns its primitive reply as a string. The
 * two-argument constructor splits the service URL into a host and a description path. The public
 * getWebServiceReportString overloads pick an HTTPS transport on port 443 when the URL starts with
 * "https", and a plain HTTP transport otherwise. Each attempt builds a fresh request in a
 * namespace chosen by Config.isExecutiveYuan. A failed attempt is retried by recursion while the
 * shared Repeat counter, lowered once per attempt, stays above -1, and each HTTPS attempt first
 * installs a new default socket factory for HttpsURLConnection.
 */
package jalsanor.hamastars.ebook.utility;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.HttpsTransportSE;
import org.xmlpull.v1.XmlPullParserException;

import jalsanor.hamastars.ebook.Loader.Config;

public class WebService {
	private final String DEV = "WebService";
	/**
	 * Timeout in milliseconds handed to each transport; 60000 is one minute until setTimeout
	 * changes it.
	 */
	private int Timeout = 60000;
	/**
	 * Extra attempts allowed after the first. Each attempt lowers it, and a retry runs only while
	 * it stays above -1, so 0 gives one attempt and 2 gives three (2→1, 1→0, 0→-1). It is never
	 * reset, so a later call on the same instance starts from whatever value the earlier call
	 * left.
	 */
	private int Repeat = 0;
	private String URL;
	private String Method;
	private String SoapAction;
	/**
	 * Holds the request of the latest attempt; every attempt overwrites it.
	 */
	private SoapObject Request;
	/**
	 * Part of the URL between the scheme and the first '/', used only by the HTTPS transport.
	 */
	private String Host;
	/**
	 * Path of the URL from the first '/' after the host, with "?WSDL" appended, used as the HTTPS
	 * transport's file argument.
	 */
	private String DescriptionFile;
	private final String TEMP_NAMESPACE = "http://tempuri.org/";
	private final String EY_NAMESPACE = "http://portal-a.example/";
	private final String EY_NAMESPACE2 = "http://portal-b.example/";

	/**
	 * Only installs the default socket factory; URL and Method stay null, and the report methods
	 * read URL, so they need the other constructor.
	 */
	public WebService() {
		new FakeX509TrustManager().allowAllVerify();
	}

	/**
	 * The SOAP action is the whole URL. The URL must contain a '/' after the host; otherwise
	 * indexOf returns -1 and substring throws.
	 */
	public WebService(String WebServiceURL, String WebServiceMethod) {
		SoapAction = WebServiceURL;
		URL = WebServiceURL;
		Method = WebServiceMethod;
		// With the scheme removed, a URL of host h and path /p gives Host h.
		Host = WebServiceURL.replace("http://", "").replace("https://", "")
				.substring(0, WebServiceURL.replace("http://", "").replace("https://", "").indexOf('/'));
		// The same split gives DescriptionFile "/p?WSDL".
		DescriptionFile = SoapAction.replace("http://", "").replace("https://", "")
				.substring(SoapAction.replace("http://", "").replace("https://", "").indexOf('/')) + "?WSDL";
	}

	public void setTimeout(int milliSeconds) {
		Timeout = milliSeconds;
	}

	/**
	 * Attempts use this value up, so set it before each report call that should retry.
	 */
	public void setRepeatTimes(int RepeatTimes) {
		Repeat = RepeatTimes;
	}

	/**
	 * Trust manager whose every check builds the platform's default X509 trust manager afresh and
	 * hands the certificate chain and auth type to it.
	 */
	public class FakeX509TrustManager implements X509TrustManager {
		private final String DEV = "FakeX509TrustManager";
		private TrustManager[] trustManagers;

		/**
		 * Initialising the factory with a null KeyStore makes it use the platform's default trust
		 * store. The first X509TrustManager it offers is returned, and lookup failures are
		 * rethrown as CertificateException so callers deal with one exception type.
		 */
		private X509TrustManager defaultTrustManager() throws CertificateException {
			try {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init((KeyStore) null);
				for (TrustManager tm : factory.getTrustManagers()) {
					if (tm instanceof X509TrustManager)
						return (X509TrustManager) tm;
				}
			} catch (NoSuchAlgorithmException e) {
				throw new CertificateException(e);
			} catch (KeyStoreException e) {
				throw new CertificateException(e);
			}
			throw new CertificateException("No default X509TrustManager available.");
		}

		@Override
		public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
			defaultTrustManager().checkClientTrusted(arg0, arg1);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			defaultTrustManager().checkServerTrusted(chain, authType);
		}

		/**
		 * This method cannot throw CertificateException, so a missing default trust manager yields
		 * an empty issuer list instead.
		 */
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			try {
				return defaultTrustManager().getAcceptedIssuers();
			} catch (CertificateException e) {
				return new X509Certificate[0];
			}
		}

		/**
		 * Creates a TLS SSLContext backed by a new instance of this trust manager and makes its
		 * socket factory the process-wide default for HttpsURLConnection. The trust manager array
		 * is built once per instance and then reused.
		 */
		public void allowAllVerify() {
			if (trustManagers == null) {
				trustManagers = new TrustManager[] { new FakeX509TrustManager() };
			}

			SSLContext sslContext = null;
			try {
				sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, trustManagers, new SecureRandom());
			} catch (NoSuchAlgorithmException e) {
				DebugMessage.errorLog(DEV, "allowAllVerify", "NoSuchAlgorithmException = " + e.getMessage());
			} catch (KeyManagementException e) {
				DebugMessage.errorLog(DEV, "allowAllVerify", "KeyManagementException = " + e.getMessage());
			} catch (Exception e) {
				DebugMessage.errorLog(DEV, "allowAllVerify", "Exception = " + e.getMessage());
			}
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		}

	}

	/**
	 * Single-parameter attempt over HTTP. A null ParameterName sends the request with no
	 * properties. Any exception or null reply starts another attempt while Repeat allows it;
	 * otherwise the literal "Error" is returned.
	 */
	private String getPlainWebServiceReportString(String ParameterName, String ParameterValue) {
		DebugMessage.informationLog(DEV, "getPlainWebServiceReportString", "Web Service on plain mode.");
		// Lowered before the attempt so that the retry test below already counts this attempt.
		Repeat--;
		// 1建立SoapObject物件  
		Request = new SoapObject(Config.isExecutiveYuan?EY_NAMESPACE2:TEMP_NAMESPACE,Method); 
		
		// 2塞入必要參數

		if (ParameterName!=null)
			Request.addProperty(ParameterName, ParameterValue);        
		
		// 3使用soap 1.1協定建立連線  
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(  
                SoapEnvelope.VER11);  
		// bodyOut and setOutputSoapObject both set the same outgoing body.
		envelope.bodyOut = Request;  
	    envelope.dotNet = true; // 指定 WebService 時使用 .NET 的標準  
	    envelope.setOutputSoapObject(Request);  
	
	    DebugMessage.informationLog(DEV, "getPlainWebServiceReportString", "Web Service URL = " + URL);
	    DebugMessage.informationLog(DEV, "getPlainWebServiceReportString", "Web Service Method = " + Method);
	    // 連線  
	    HttpTransportSE ht = new HttpTransportSE(URL,Timeout);
	    SoapPrimitive response;
	    try {  
	        // 呼叫 Web Service的方法
	        ht.call(SoapAction, envelope);  
	        // The cast throws ClassCastException when the reply is a complex object; the catch
	        // below treats that like any other failure.
	        response= (SoapPrimitive)envelope.getResponse(); 
	        DebugMessage.informationLog(DEV, "getPlainWebServiceReportString", "Web Service Result = " + response);
	    } catch (Exception e) {  
	    	DebugMessage.errorLog(DEV, "getPlainWebServiceReportString", "Exception = " + e.toString());
	    	if (Repeat>-1)
	    		return getPlainWebServiceReportString(ParameterName,ParameterValue);
	    	else
	    		return "Error";
	    }
	    // A reply that parsed but held nothing follows the same retry rule as an exception.
	    if (response==null) {
	    	if (Repeat>-1)
	    		return getPlainWebServiceReportString(ParameterName,ParameterValue);
	    	else
	    		return "Error";
	    }
	    return response.toString();
	}
	
	/**
	 * HTTPS version of the single-parameter call. When the attempts run out, its message names the
	 * SOAP action, the method, and either the exception text or a null reply, rather than the bare
	 * "Error".
	 */
	private String getSecureWebServiceReportString(String ParameterName, String ParameterValue) {
		DebugMessage.informationLog(DEV, "getSecureWebServiceReportString", "Web Service on secure mode.");
		Repeat--;
		// 1建立SoapObject物件  
		Request = new SoapObject(Config.isExecutiveYuan?EY_NAMESPACE2:TEMP_NAMESPACE,Method); 
		
		// 2塞入必要參數

		if (ParameterName!=null)
			Request.addProperty(ParameterName, ParameterValue);        
		
		// 3使用soap 1.1協定建立連線  
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(  
                SoapEnvelope.VER11);  
		envelope.bodyOut = Request;  
	    envelope.dotNet = true; // 指定 WebService 時使用 .NET 的標準  
	    envelope.setOutputSoapObject(Request);  

	    DebugMessage.informationLog(DEV, "getSecureWebServiceReportString", "Web Service HOST = " + Host);
	    DebugMessage.informationLog(DEV, "getSecureWebServiceReportString", "Web Service Method = " + Method);
	    DebugMessage.informationLog(DEV, "getSecureWebServiceReportString", "Web Service DescriptionFile = " + DescriptionFile);
	    // 連線 
	    new  FakeX509TrustManager().allowAllVerify();
	    // HttpsTransportSE takes the host, port and file separately, which is why the constructor
	    // split the URL. The port is fixed at 443 whatever the URL states.
	    HttpsTransportSE ht = new HttpsTransportSE(Host, 443, DescriptionFile, Timeout);  
	    SoapPrimitive response;
	    try {  
	        // 呼叫 Web Service的方法
	        ht.call(SoapAction, envelope);  
	        response= (SoapPrimitive)envelope.getResponse(); 
	        DebugMessage.informationLog(DEV, "getSecureWebServiceReportString", "Web Service Result = " + response);
	    } catch (Exception e) {  
	    	DebugMessage.errorLog(DEV, "getSecureWebServiceReportString", "Exception = " + e.toString());
	    	if (Repeat>-1)
	    		return getSecureWebServiceReportString(ParameterName,ParameterValue);
	    	else
		        return "Error!!  \nWebservice URL = "+SoapAction+" \nMethod = "+Method+ "  \nErrorMessage = "+e.toString();
	    }
	    if (response==null) {
	    	if (Repeat>-1)
	    		return getSecureWebServiceReportString(ParameterName,ParameterValue);
	    	else
		        return "Error!!  \nWebservice URL = "+SoapAction+" \nMethod = "+Method+ "\u3000\nErrorMessage == return null";
	    }
	    return response.toString();
	}
	/**
	 * startsWith is case-sensitive, so "https" selects the secure path and anything else,
	 * including "HTTPS", takes the plain one.
	 */
	public String getWebServiceReportString(String ParameterName, String ParameterValue){
		if (URL.startsWith("https"))
			return getSecureWebServiceReportString(ParameterName,ParameterValue);
		else
			return getPlainWebServiceReportString(ParameterName,ParameterValue);
	}
	
	/**
	 * Map version over HTTPS. Each entry becomes one request property, in the map's iteration
	 * order, which a HashMap does not fix. Exceptions are only logged here, so whether to retry
	 * depends only on the null check below. When the attempts run out, the result is the bare
	 * "Error".
	 */
	private String getSecureWebServiceReportString(HashMap<String, Object> ParameterMap) {
		DebugMessage.informationLog(DEV, "getSecureWebServiceReportString", "Web Service on secure mode.");
		Repeat--;
		// 1建立SoapObject物件  
		
		Request = new SoapObject(Config.isExecutiveYuan?EY_NAMESPACE2:TEMP_NAMESPACE,Method); 
		
		// 2塞入必要參數
		for (String key : ParameterMap.keySet()) {
			Request.addProperty(key, ParameterMap.get(key));
        }
		
		// 3使用soap 1.1協定建立連線  
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(  
        SoapEnvelope.VER11);  
		envelope.bodyOut = Request;  
	    envelope.dotNet = true; // 指定 WebService 時使用 .NET 的標準  
	    envelope.setOutputSoapObject(Request);  

	    DebugMessage.informationLog(DEV, "getSecureWebServiceReportString", "Web Service HOST = " + Host);
	    DebugMessage.informationLog(DEV, "getSecureWebServiceReportString", "Web Service Method = " + Method);
	    DebugMessage.informationLog(DEV, "getSecureWebServiceReportString", "Web Service DescriptionFile = " + DescriptionFile);
	    // 連線 
	    new  FakeX509TrustManager().allowAllVerify();
	    HttpsTransportSE ht = new HttpsTransportSE(Host, 443, DescriptionFile, Timeout);  
	    // Starts as null so that a caught exception falls through to the retry check with no
	    // reply.
	    SoapPrimitive  response= null;
	    try {  
	        // 呼叫 Web Service的方法
	        ht.call(SoapAction, envelope);  
	        response= (SoapPrimitive)envelope.getResponse(); 
	        DebugMessage.informationLog(DEV, "getSecureWebServiceReportString", "Web Service Result = " + response);
	    } catch (IOException e) {  
	    	e.printStackTrace();
	    	DebugMessage.errorLog(DEV, "getSecureWebServiceReportString", "IOException = " + e.toString());
	    } catch (XmlPullParserException e) {  
	    	e.printStackTrace();
	    	DebugMessage.errorLog(DEV, "getSecureWebServiceReportString", "XmlPullParserException = " + e.toString());
	    } catch (Throwable e) {  
	    	e.printStackTrace();
	    	DebugMessage.errorLog(DEV, "getSecureWebServiceReportString", "Throwable = " + e.toString());
    	}
	    if (response==null) {
	    	if (Repeat>-1)
	    		return getSecureWebServiceReportString(ParameterMap);
	    	else return "Error";
	    } else return response.toString();
	}
	
	/**
	 * Map version over plain HTTP. It sends to the full URL rather than a host and file. Apart
	 * from that it follows the HTTPS map version, including retries driven by a null reply and the
	 * final "Error".
	 */
	private String getPlainWebServiceReportString(HashMap<String, Object> ParameterMap) {
		DebugMessage.informationLog(DEV, "getPlainWebServiceReportString", "Web Service on plain mode.");
		Repeat--;
		// 1建立SoapObject物件  
		
		Request = new SoapObject(Config.isExecutiveYuan?EY_NAMESPACE2:TEMP_NAMESPACE,Method); 
		
		// 2塞入必要參數
		for (String key : ParameterMap.keySet()) {
			Request.addProperty(key, ParameterMap.get(key));
        }
		
		// 3使用soap 1.1協定建立連線  
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(  
        SoapEnvelope.VER11);  
		envelope.bodyOut = Request;  
	    envelope.dotNet = true; // 指定 WebService 時使用 .NET 的標準  
	    envelope.setOutputSoapObject(Request);  

	    DebugMessage.informationLog(DEV, "getPlainWebServiceReportString", "Web Service URL = " + URL);
	    DebugMessage.informationLog(DEV, "getPlainWebServiceReportString", "Web Service Method = " + Method);
	    // 連線  
	    HttpTransportSE ht = new HttpTransportSE(URL,Timeout);
	    SoapPrimitive  response= null;
	    
	    try {  
	        // 呼叫 Web Service的方法
	        ht.call(SoapAction, envelope);  
	        response= (SoapPrimitive)envelope.getResponse(); 
	        DebugMessage.informationLog(DEV, "getPlainWebServiceReportString", "Web Service Result = " + response);
	    } catch (IOException e) {  
	    	e.printStackTrace();
	    	DebugMessage.errorLog(DEV, "getPlainWebServiceReportString", "IOException = " + e.toString());
	    } catch (XmlPullParserException e) {  
	    	e.printStackTrace();
	    	DebugMessage.errorLog(DEV, "getPlainWebServiceReportString", "XmlPullParserException = " + e.toString());
	    } catch (Throwable e) {  
	    	e.printStackTrace();
	    	DebugMessage.errorLog(DEV, "getPlainWebServiceReportString", "Throwable = " + e.toString());
    	}
	    if (response==null) {
	    	if (Repeat>-1)
	    		return getPlainWebServiceReportString(ParameterMap);
	    	else return "Error";
	    } else return response.toString();
	}
	/**
	 * Applies the same case-sensitive prefix rule as the single-parameter entry point, for
	 * requests with any number of parameters.
	 */
	public String getWebServiceReportString(HashMap<String, Object> ParameterMap){
		if (URL.startsWith("https"))
			return getSecureWebServiceReportString(ParameterMap);
		else
			return getPlainWebServiceReportString(ParameterMap);
	}
}
