/*
 * An empty public class in the picker model package with no members.
 */
package com.tallevik.media.picker.model;

public class Image_$$ExternalSynthetic0 {}
