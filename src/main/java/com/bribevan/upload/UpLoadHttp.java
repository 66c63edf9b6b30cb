/*
 * Declares an empty public class with no fields or methods.
 */
package com.bribevan.upload;

public class UpLoadHttp {
}
