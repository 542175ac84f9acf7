/*
 * Declares an empty abstract class; it adds no fields or methods.
 */
package com.w38s;

public abstract class PlaceholderGamma
{
}
