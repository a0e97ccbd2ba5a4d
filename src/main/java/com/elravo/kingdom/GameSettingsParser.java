/*
 * Declares a class with no fields or methods.
 */
package com.elravo.kingdom;

public class GameSettingsParser {
}
