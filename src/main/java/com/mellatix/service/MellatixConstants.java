package com.mellatix.service;

/**
 * Contains all the constants used in all Mellatix_CI
 * 
 * 
 */
public class MellatixConstants {
	
	/**
	 * Public and non-final, so any class can reassign this file name.
	 */
	public static String MELLATIX_PROPERTIESFILE = "mellatix_config.properties";
	
}
