package com.telmerex.transport.transportpackage;

/**
 * The key of a page.
 */
public class PageKey extends MetaKey {
}
