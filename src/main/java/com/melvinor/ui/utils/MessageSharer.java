/*
 * Declares a public class with no fields, methods or state.
 */
package com.melvinor.ui.utils;

public class MessageSharer {

}
