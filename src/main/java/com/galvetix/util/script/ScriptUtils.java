/*
 * Declares a public class with no fields or methods of its own.
 */
package com.galvetix.util.script;

public class ScriptUtils {

}
