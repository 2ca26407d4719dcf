/*
 * Build constants kept as static strings: version, build date, package name and build mode.
 */
package ru.belnotra.thousandplus.android;

/**
 * Файл для хранения констант сборки
 */
public class BuildInfo {

	public static final String VERSION = "2.1";
	public static final String DATE = "20120531";
	
	public static final String PACKAGE_NAME = "ru.belnotra.atlas.android";
	
	public static final String MODE = "atlas_free";
	
}
