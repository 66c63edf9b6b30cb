/*
 * Subclasses StringBody with a single constructor that passes the text unchanged to the parent and
 * adds nothing else.
 */
package com.bribevan.upload;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.content.StringBody;

public class CustomStringBody extends StringBody {

    public CustomStringBody(String text) throws UnsupportedEncodingException {
        super(text);
    }


}
