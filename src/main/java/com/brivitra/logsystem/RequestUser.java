/*
 * Declares an empty public class with no fields or methods.
 */
package com.brivitra.logsystem;

public class RequestUser {
}
