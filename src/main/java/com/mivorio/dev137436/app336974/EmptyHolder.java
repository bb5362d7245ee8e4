/*
 * Defines a final class with no fields or methods of its own.
 */
package com.mivorio.dev137436.app336974;

public final class EmptyHolder
{
}
