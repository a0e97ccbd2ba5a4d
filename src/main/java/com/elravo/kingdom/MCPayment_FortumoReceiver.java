/*
 * Declares an empty public class in this package.
 */
package com.elravo.kingdom;

public class MCPayment_FortumoReceiver
{
}
