/*
 * Declares an empty public class; it holds no fields or methods.
 */
package com.nv95.ficbook.other;

public class ListToStringBuilder {
}
