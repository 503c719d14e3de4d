/*
 * One static instance.
 */
package com.squareup.a;

/**
 * Stand-in for an obfuscated library class that no registry serves: only its one static instance, which
 * the Application reads and never uses.
 */
public class a
{
    public static final a a = new a();
}
