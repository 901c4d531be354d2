/*
 * Declares a class with no fields, constructors or methods.
 */
package com.galnenix.util;

public class GetIPs {

}
