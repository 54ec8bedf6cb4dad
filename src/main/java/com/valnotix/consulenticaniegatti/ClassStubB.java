/*
 * Declares an empty abstract class with no fields, methods or behaviour.
 */
package com.valnotix.consulenticaniegatti;

public abstract class ClassStubB {}
