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

	private MellatixPropertyHandler() {
		InputStream inputStream = null;
		File jarPath = null;

		try {
			//try to load the properties file which resides in same path as executable jar
			jarPath = new File(MellatixPropertyHandler.class.getProtectionDomain().getCodeSource().getLocation().getPath());
			String propPath = jarPath.getParentFile().getAbsolutePath();
			inputStream = new FileInputStream(propPath+File.separator+MellatixConstants.MELLATIX_PROPERTIESFILE);
			props.load(inputStream);
			
			// Defaults are set only when the file loaded. If loading fails, these keys are absent
			// too.
			if( !props.containsKey("SENDER_SLEEP_MS") ) {
				props.setProperty("SENDER_SLEEP_MS", "2000");
			}
			if( !props.containsKey("SENDER_STOP_IDLE_ITERATIONS") ) {
				props.setProperty("SENDER_STOP_IDLE_ITERATIONS", "90");
			}
			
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
	}

	/**
	 * Synchronized so the file is read once. A failed load is cached and never retried.
	 */
	public static synchronized MellatixPropertyHandler getInstance() {
		if (instance == null) {
			instance = new MellatixPropertyHandler();
		}

		return instance;
	}

	public String getValue(String propKey) {
		return props.getProperty(propKey);
	}
}
