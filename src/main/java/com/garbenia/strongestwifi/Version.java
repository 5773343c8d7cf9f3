/*
 * Holds a build-time flag marking this build as a trial.
 */
package com.garbenia.strongestwifi;

public class Version {
	public static final boolean TRIAL = true; 
}
