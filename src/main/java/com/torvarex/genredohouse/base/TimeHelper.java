/*
 * Declares an empty class with no fields or methods.
 */
package com.torvarex.genredohouse.base;

public class TimeHelper {
}
