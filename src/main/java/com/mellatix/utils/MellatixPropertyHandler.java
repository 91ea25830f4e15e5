package com.mellatix.utils;

import com.mellatix.service.MellatixConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class MellatixPropertyHandler {
	private static Logger LOG = Logger.getLogger("mellatixLogger");
	private static MellatixPropertyHandler instance = null;
	private final Properties props = new Properties();
	private boolean loaded = false;

	private MellatixPropertyHandler() {
		InputStream inputStream = null;
		File jarPath = null;

		try {
			//try to load the properties file which resides in same path as executable jar
			jarPath = new File(MellatixPropertyHandler.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			String propPath = jarPath.getParentFile().getAbsolutePath();
			inputStream = new FileInputStream(propPath+File.separator+MellatixConstants.MELLATIX_PROPERTIESFILE);
			props.load(inputStream);
			loaded = true;
			
		} catch (Throwable ex) {
			LOG.error("Property File Read Error ", ex);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			jarPath = null;
		}
		
		// Defaults are set whether or not the file loaded.
		if( !props.containsKey("SENDER_SLEEP_MS") ) {
			props.setProperty("SENDER_SLEEP_MS", "2000");
		}
		if( !props.containsKey("SENDER_STOP_IDLE_ITERATIONS") ) {
			props.setProperty("SENDER_STOP_IDLE_ITERATIONS", "90");
		}
	}

	/**
	 * Synchronized so the file is read once it loads. A failed load is tried again on the next call.
	 */
	public static synchronized MellatixPropertyHandler getInstance() {
		if (instance == null || !instance.loaded) {
			instance = new MellatixPropertyHandler();
		}

		return instance;
	}

	public String getValue(String propKey) {
		return props.getProperty(propKey);
	}
}
