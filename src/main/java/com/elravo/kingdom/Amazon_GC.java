/*
 * Declares an empty public class with no members or behaviour.
 */
package com.elravo.kingdom;

public class Amazon_GC {}
