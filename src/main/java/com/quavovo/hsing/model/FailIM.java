package com.quavovo.hsing.model;

/**
 * An IM message whose sending failed, kept for a resend: the message and its info JSON text.
 */
public class FailIM {
    public IMMessage imm;
    public String obj;
}
