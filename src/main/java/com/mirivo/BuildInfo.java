/*
 * Constants giving the library's build number, build timestamp string, name and version for
 * callers to read.
 */
package com.mirivo;

/**
 * Library build information and details.
 * 
 */
public class BuildInfo {

	public final static Integer BUILD_NUMBER = 145;

	public final static String BUILD_DATE = "20180928095238";

	public final static String NAME = "lib";

	public final static String VERSION = "4.3.26";

}
