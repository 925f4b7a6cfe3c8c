/*
 * Runs a Diffie-Hellman key exchange with the server over two POST requests and returns the
 * outcome as a code and message pair. The first request fetches the group parameters, which go to
 * ServiceBrokerKeyAgreement to generate the device key pair. The second request posts the device
 * public key; its response body is the server public key and its validDay header sets the expiry.
 * The agreed key, the expiry time and the package name are packed into one string. The returned
 * Object array is a field, so every call overwrites and returns the same instance, and
 * resetKeyStore separately deletes a stored key file.
 */
package com.lansabex.mobile.servicebrokerLib.crypt;

import android.util.Base64;
import android.util.Log;

import com.lansabex.mobile.servicebrokerLib.ServiceBrokerMobileInfo;
import com.lansabex.mobile.servicebrokerLib.connection.ServiceBrokerSocketFactory;
import com.lansabex.mobile.servicebrokerLib.util.CryptoUtils;
import com.lansabex.mobile.servicebrokerLib.util.ServiceBrokerFileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

public class KeyExchange {
    
    /**
     * Read only by resetKeyStore; getSecretKey builds its own ServiceBrokerMobileInfo.
     */
    private ServiceBrokerMobileInfo mobileInfo = new ServiceBrokerMobileInfo();
    
    /*
     *  Key交換関連 
     */
    private BigInteger p,g; //Prime, Generator
    private int l; //개인키 값 길이
    private String secretKey; //결과 Key
    private ServiceBrokerKeyAgreement keyAgreement; //암호처리 클래스
    private String logTag = getClass().getSimpleName();
    /**
     * Static, so a value written by one instance's getSecretKey is seen by all instances.
     */
    private static boolean debugMode;
    private String packageName;
    
    private int validDays;
    /**
     * Holds a duration after the constructor runs, but an absolute epoch-millisecond time after a
     * successful exchange.
     */
    private Long validUntil;
    private Long startTime, endTime;
    /**
     * Slot 0 gets an int status code and slot 1 gets either a message or the packed key; slot 2 is
     * never written here.
     */
    private Object[] result = new Object[3];
    
    
    public KeyExchange() {
        // These defaults last only until getSecretKey overwrites l, validDays and validUntil from
        // the server responses.
        this.l = 1023;
        this.startTime = null;
        this.endTime = null;
        this.validDays = 24 * 1;
        this.validUntil = (long) 24 * 60 * 60 * 1000; //86400000(ms)
    }
    
    
    public Object[] getSecretKey(
            String protocol,
            String serverUrl,
            String serverPort,
            String targetApp,
            String provisionId,
            String userId
            ) {
        
        ServiceBrokerMobileInfo mbInfo;
        
        mbInfo = new ServiceBrokerMobileInfo();
        
        this.debugMode = mbInfo.isDebugMode();
        this.packageName = mbInfo.getPackageName();
        
        // startTime is both the base of the expiry calculation and the start of the timing that
        // finally logs.
        this.startTime = System.currentTimeMillis();
        
        if ( debugMode ) {
            Log.i( logTag, "Starting KeyExchange by ServiceBroker" );
        }
        
        String tmpUrl;
        URL url;
        
        try {
            // 1.PG정보 얻기
            tmpUrl = protocol + "://" + serverUrl + ":" + serverPort + "/" + targetApp+"/ws/crypt/getPG";
            url = new URL( tmpUrl );
            
            // protocol에 따라 http/https로 설정
            HttpURLConnection httpConn;
            // Any scheme other than http, in any letter case, is taken as HTTPS; for other schemes
            // the cast to HttpsURLConnection fails, which ends in the generic -109 result.
            if ( "HTTP".equalsIgnoreCase(url.getProtocol())) {
                Log.i( this.logTag, "http" );
                httpConn = (HttpURLConnection) url.openConnection();
            } else { //https
                Log.i( this.logTag, "https" );
                ServiceBrokerSocketFactory sslFactory = new ServiceBrokerSocketFactory();
                httpConn = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection) httpConn).setSSLSocketFactory( sslFactory.createSocketContext().getSocketFactory());
            }
            
            httpConn.setDoInput( true );
            httpConn.setDoOutput( true );
            httpConn.setUseCaches( false );
            httpConn.setReadTimeout( 30000 );
            httpConn.setConnectTimeout( 30000 ); 
            httpConn.setRequestMethod( "POST" );
            httpConn.setRequestProperty( "Connection", "close" );
            httpConn.setRequestProperty( "content-Type", "application/x-www-form-urlencoded" );
            // In both requests the identifiers travel only as encrypted request headers.
            httpConn.setRequestProperty( "provisionId", CryptoUtils.getEncryptedText( provisionId ));
            httpConn.setRequestProperty( "userId", CryptoUtils.getEncryptedText( userId ));
            httpConn.setRequestProperty( "appId" , CryptoUtils.getEncryptedText( CryptoUtils.getSHA256( this.packageName )));
            
            // Opening and closing the output stream without writing anything sends the POST with
            // an empty body.
            OutputStreamWriter osw = new OutputStreamWriter( httpConn.getOutputStream() );
            osw.flush();
            osw.close();
            
            if ( HttpURLConnection.HTTP_OK == httpConn.getResponseCode() ) {
                InputStream bis = null;
                bis = httpConn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int b = 0;
                byte[] buffer = new byte[1024];
                while ( -1 != ( b = bis.read( buffer ))) {
                    baos.write( buffer, 0, b );
                }
                byte[] srcByte = baos.toByteArray();
                // The body is decoded with the platform default charset and must hold three
                // comma-separated fields: prime, generator and private value length, as in
                // "23,5,1023". Fewer fields or non-numeric text throw an exception, which ends in
                // the -109 result.
                String pgStr = new String( srcByte );
                bis.close();
                baos.close();
                
                String[] token = pgStr.split( "," );
                this.p = new BigInteger( token[0] );
                this.g = new BigInteger( token[1] );
                this.l = Integer.parseInt( token[2] );
                
                // 2.DeviceKey생성 및 공개키 인코딩.
                this.keyAgreement = new ServiceBrokerKeyAgreement( this.p, this.g, this.l );
                // Generating the public key also stores the private key inside keyAgreement, and
                // getSceretKey needs it later, so this same object must be used in step 4.
                String encodedPublicKey = Base64.encodeToString( this.keyAgreement.getPublicKeyBytes(), Base64.DEFAULT );
                
                if ( debugMode ) {
                    Log.i( logTag, "## PublicKey : " + encodedPublicKey );
                }
                
                // The fallback reaches only the second request's appId header and the returned
                // string; the first request already used whatever the mobile info returned.
                if (( this.packageName == null ) || "".equals( this.packageName )) {
                    this.packageName = "com.lansabex.mobile.servicebrokerLib";
                }
                
                // Base64.DEFAULT wraps long output across lines, so URL encoding keeps the
                // newlines and plus signs intact in the form body.
                String encodedAllParams = "devicePub=" + URLEncoder.encode( encodedPublicKey, "UTF-8" );
                
                // 3.PublicKey Exchange.
                String tmpUrl2 = protocol + "://" + serverUrl + ":" + serverPort + "/" + targetApp + "/ws/crypt/getPublicKey/";
            
                URL url2 = new URL( tmpUrl2 );
                
                HttpURLConnection httpConn2;
                if ( "HTTP".equalsIgnoreCase(url2.getProtocol())) {
                    Log.i( this.logTag, "http" );
                    httpConn2 = (HttpURLConnection) url2.openConnection();
                } else { //https
                    Log.i( this.logTag, "https" );
                    ServiceBrokerSocketFactory sslFactory = new ServiceBrokerSocketFactory();
                    httpConn2 = (HttpsURLConnection) url2.openConnection();
                    ((HttpsURLConnection) httpConn2).setSSLSocketFactory( sslFactory.createSocketContext().getSocketFactory());
                }
                
                httpConn2.setDoInput( true );
                httpConn2.setDoOutput( true );
                httpConn2.setUseCaches( false );
                httpConn2.setReadTimeout( 30000 );
                httpConn2.setConnectTimeout( 30000 ); 
                httpConn2.setRequestMethod( "POST" );
                httpConn2.setRequestProperty( "Connection", "close" );
                httpConn2.setRequestProperty( "content-type", "application/x-www-form-urlencoded" );
                httpConn2.setRequestProperty( "provisionId", CryptoUtils.getEncryptedText( provisionId ));
                httpConn2.setRequestProperty( "userId", CryptoUtils.getEncryptedText( userId ));
                httpConn2.setRequestProperty( "appId" , CryptoUtils.getEncryptedText( CryptoUtils.getSHA256( this.packageName )));
                
                OutputStreamWriter osw2 = new OutputStreamWriter( httpConn2.getOutputStream());
                osw2.write( encodedAllParams );
                osw2.flush();
                osw2.close();
                
                if ( HttpURLConnection.HTTP_OK == httpConn2.getResponseCode() ) {
                    InputStream bis2 = null;
                    bis2 = httpConn2.getInputStream();
                    ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
                    int b2 = 0;
                    byte[] buffer2 = new byte[1024];
                    while ( -1 != ( b2 = bis2.read( buffer2 ))) {
                        baos2.write( buffer2, 0, b2 );
                    }
                    byte[] srcByte2 = baos2.toByteArray();
                    // The response body is the server public key in Base64, which is later decoded
                    // as an X.509 DH key.
                    String publicKey = new String( srcByte2 );
                    bis2.close();
                    baos2.close();
                
                    // A missing validDay header gives null here, parseInt then throws, and the
                    // call ends in the -109 result.
                    this.validDays = Integer.parseInt( httpConn2.getHeaderField( "validDay" ));
                    
                    // Casting to long before multiplying avoids int overflow: with validDays at
                    // 30, the offset is 2,592,000,000 ms, which is above Integer.MAX_VALUE, and it
                    // is added to startTime.
                    this.validUntil = startTime + (long) ( this.validDays ) * 24 * 60 * 60 * 1000;
                    
                    if ( debugMode ) {
                        Log.i( logTag, "validDay : " + this.validDays + ", validTime : " + this.validUntil +
                             ", packageName : " + this.packageName );
                    }
                    
                    // 4.SecretKey Exchange.
                    this.secretKey = this.keyAgreement.getSceretKey( Base64.decode( publicKey, Base64.DEFAULT ));
                    
                    result[0] = 0;
                    // The format is the key, the expiry in epoch milliseconds and the package
                    // name, joined by semicolons. The Base64 key part contains no semicolon but
                    // ends with the newline that Base64.DEFAULT appends.
                    result[1] = this.secretKey + ";" + validUntil + ";" + this.packageName;
                } else {
                    // A non-200 reply from the public key step gives -141, while a non-200 reply
                    // from the parameter step gives -140.
                    result[0] = -141;
                    result[1] = "Finishing KeyExchange by ServiceBroker(Get_SecretKey_Fail)";
                    if ( debugMode ) {
                        Log.i( logTag, "Finishing KeyExchange by ServiceBroker(Get_SecretKey_Fail)" );
                    }
                    
                    return result;
                }
            } else { // 1. getPG fail
                result[0] = -140;
                result[1] = "Finishing KeyExchange by ServiceBroker(Get_PG_fail)";
                if ( debugMode ) {
                    Log.i( logTag, "Finishing KeyExchange by ServiceBroker(Get_PG_fail)" );
                }
                
                return result;
            }
        } catch ( Exception e ) {
            // Every exception lands here, including parsing and encoding failures from the steps
            // above, and is logged with its full stack trace before being mapped to a code.
            Log.e( this.logTag, "Error Occured : " + e.getMessage() + " / " + e.getClass().getSimpleName() );
            
            StackTraceElement[] ste = e.getStackTrace();
            for ( int i = 0; ste.length > i; i++ ) {
                Log.e( this.logTag, ste[i].toString() );
            }
            
            // None of the tested exception types inherits from another, so the order of these
            // tests does not change the outcome.
            if ( e instanceof UnknownHostException ) {
                result[0] = -108;
                result[1] = "Server Not Found(keyExchange)";
            } else if ( e instanceof ConnectException ) {
                result[0] = -100;
                result[1] = "Connection is not Connected(keyExchange)";
            } else if ( e instanceof SocketTimeoutException ) {
                result[0] = -107;
                result[1] = "Connection operation timed out(keyExchange)";
            } else {
                // The fallback message carries the stack trace as text, one frame per line.
                result[0] = -109;
                result[1] = "Unknown error from SB : " + e.getMessage() + " / " + e.getClass().getSimpleName() + "\n";
                for ( int i = 0; ste.length > i; i++ ) {
                    result[1] += ste[i].toString() + "\n";
                }
            }
        } finally {
            // finally also runs on the early returns for the -140 and -141 cases, so the total
            // time is logged on every path.
            this.endTime = System.currentTimeMillis();
            if ( debugMode ) {
              Log.i( logTag, "Total time : " + ( this.endTime - this.startTime ));
            }
        }
        
        // This line is reached only after success or a caught exception; the early failure returns
        // skip this log.
        if ( debugMode ) {
            Log.i( logTag, "Finishing KeyExchange by ServiceBroker" );
        }
        
        return result;
    }
    
    
    // 생성된 SecretKey값 삭제
    public boolean resetKeyStore() {
        boolean result;
        
        // Only the key.dat file under the application path is removed.
        File file = new File( this.mobileInfo.getApplicationPath() + "/key.dat" );
            
        result = ServiceBrokerFileUtil.isExists( file );
        if ( result ) {
            ServiceBrokerFileUtil.deleteFile( file );
            Log.i( this.logTag, "Delete SecretKey Success." );
        } else {
            Log.i( this.logTag, "key.dat file No exist." + result );
        }
        
        // Reports whether the file existed before deletion was attempted, not whether the deletion
        // succeeded.
        return result;
    }
}
