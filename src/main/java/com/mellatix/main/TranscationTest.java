/*
 * Runs Mellatix_CI end to end: it stores user properties under a reference id, queues one event,
 * then opens a transaction, sleeps a random few seconds and completes it so the collector gets
 * start and end times. The string returned by startTransaction must be passed unchanged to
 * completeTransaction. A separate method prints every certificate in a keystore file.
 */
package com.mellatix.main;

import com.mellatix.service.Mellatix_CI;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Random;

import javax.json.Json;
import javax.json.JsonObject;

/**
 * Sample driver for Mellatix_CI: stores user properties, fires one event, then times a transaction
 * around a random sleep.
 */
public class TranscationTest {
	
	 public static void maina(String args[]){
		JsonObject jsUserProps = Json.createObjectBuilder()
		         .add("user_first_name", "Guest")
		         .add("user_last_name", "Guest")
		         .add("email_id", "")
			     .add("mobile_no", "").build();
		
		Mellatix_CI.setUserProps("UsrPropRefId", jsUserProps.toString());	
		
		JsonObject jsCIParams = Json.createObjectBuilder()
		                        .add("Employee Name", "ALEX-JAVA")
		                        .add("No Of Days", 5)
		                        .build();
		
		System.out.println("JSON_DATA = " + jsCIParams);
		
		// A null reference id finds no stored properties, so the event is sent with empty user
		// properties "{}".
		Mellatix_CI.triggerEvent(null, "Apply Leave", "applyLeaveJava", jsCIParams.toString());
		
		System.out.println("Trigger Event completed.");
		
		System.out.println("Starting Transaction.");
		// On failure this returns null, and completeTransaction then only logs an error.
		String appdeo_txt = Mellatix_CI.startTransaction("UsrPropRefId", "Apply Leave", "applyLeaveN", jsCIParams.toString());
		
		Random random = new Random();
		
		int low = 2;
		int high = 10;
		// nextInt(8) yields 0 to 7, so the sleep is 2 to 9 seconds; high is exclusive and 10 never
		// occurs.
		int sleepSeconds = random.nextInt(high-low) + low;
		
		System.out.println("Gng to sleep for : " + sleepSeconds);
		
		try {
			Thread.sleep(sleepSeconds * 1000);
		} catch (InterruptedException e) {
			// Restores the interrupt flag for callers; the transaction is still completed
			// afterwards.
			Thread.currentThread().interrupt();
		}
		
		Mellatix_CI.completeTransaction(appdeo_txt);
		
		
		System.out.println("Transcation completed.");
	}
	 
	public static void main(String args[]){
		
		maina(args);
	}
	
	public static void getAllCertifiedCertificate(){
		File file = null;
		FileInputStream is = null;

		try {
		    file = new File("C:/Program Files/Java/jdk1.7.0_55/jre/lib/security/cacerts");
		    is = new FileInputStream(file);
		    KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
		    String password = "changeit";
		    keystore.load(is, password.toCharArray());

		    Enumeration<String> enumeration = keystore.aliases();
		    while(enumeration.hasMoreElements()) {
		        String alias = enumeration.nextElement();
		        System.out.println("alias name: " + alias);
		        Certificate certificate = keystore.getCertificate(alias);
		        System.out.println(certificate.toString());
		    }

		} catch (CertificateException e) {
		    e.printStackTrace();
		} catch (Exception e) {
		    e.printStackTrace();
		} finally {
			// Closing in finally releases the stream even when loading or printing throws.
			if(is != null) {
		        try {
		        	is.close();
		        } catch(Exception e) {
		        	e.printStackTrace();
		        }
			}
		}
	}
	
}
